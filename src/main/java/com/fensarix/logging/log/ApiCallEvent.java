/*
 * JSON entry for one outbound API call; status code and response time stay null until the
 * interceptor fills them.
 */
package com.fensarix.logging.log;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiCallEvent {
    @JsonProperty
    public String url;
    @JsonProperty
    public String method;
    @JsonProperty("status_code")
    public Integer responseCode;
    @JsonProperty("response_time")
    public Long elapsedMillis;
}
