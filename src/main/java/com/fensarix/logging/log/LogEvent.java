/*
 * JSON entry for one logged event. CurrentRequestLogger never sets error_code, and it sets
 * stackTrace only when error is given a non-null cause.
 */
package com.fensarix.logging.log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

/**
 * Defines custom log event
 */
public class LogEvent {

    @JsonProperty
    String message;
    @JsonProperty("error_code")
    String errorCode;
    @JsonProperty
    String severity;
    @JsonProperty
    Date timestamp;
    @JsonProperty
    List<Object> context;
    @JsonProperty
    List<String> stackTrace;
}
