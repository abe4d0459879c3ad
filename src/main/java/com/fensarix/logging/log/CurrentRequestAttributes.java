package com.fensarix.logging.log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This bean stores all request information required for logging.
 * The {@link com.fensarix.logging.log.LoggingFilter} instantiates this
 * object and sets it in the @{@link CurrentRequestLogger}
 */
public class CurrentRequestAttributes {
    @JsonProperty("request_id")
    public String requestId;
    @JsonProperty
    public String path;
    @JsonProperty
    public String method;
    @JsonProperty("ip_address")
    public String ipAddress;
    @JsonProperty
    public Date timestamp;
    /**
     * Milliseconds from timestamp to the end of the filter.
     */
    @JsonProperty("service_time")
    public Long totalDuration;
    /**
     * 500 when the filter chain threw, otherwise the response status.
     */
    @JsonProperty("status_code")
    public Integer statusCode;
    @JsonProperty("api_log")
    public List<ApiCallEvent> apiLog = new ArrayList<>();
    @JsonProperty("event_log")
    public List<LogEvent> eventLog = new ArrayList<>();
    @JsonProperty("cf")
    public CloudFoundryStatus cloudFoundryStatus;
    /**
     * Both are filled in by LogWriter just before serialising, and are null when nothing in their
     * list qualifies.
     */
    @JsonProperty("highest_event_severity")
    public String highestEventSeverity;
    @JsonProperty("highest_api_status_code")
    public Integer highestApiStatusCode;
}
