/*
 * Turns the finished request attributes into one JSON line on standard output. It first computes
 * the summary fields, then falls back in steps if Jackson fails. The first step replaces each
 * event context that cannot be serialised with a placeholder and retries. The last step prints an
 * empty JSON object.
 */
package com.fensarix.logging.log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.springframework.boot.logging.LogLevel;

/**
 * Writes all logs to System.out.<br>
 * Uses a fixed message as a last resort in case of issues with serialising
 */
public class LogWriter {

    private static final String FIXED_FALLBACK = "{}";
    private final ObjectMapper objectMapper;

    public LogWriter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void write(CurrentRequestAttributes attributes) {
        System.out.println(serializeSafely(attributes));
    }

    String serializeSafely(CurrentRequestAttributes attributes) {
        // Runs before the first attempt, so the summary fields are present in either serialised
        // form.
        populateHighestValues(attributes);
        try {
            return objectMapper.writeValueAsString(attributes);
        } catch (Exception e) {
            for (LogEvent event : attributes.eventLog) {
                // Each context is tested on its own, so only the failing ones lose their data.
                if (!isSerializable(event.context)) {
                    event.context = Arrays.asList("Failed to serialize context");
                }
            }
            try {
                return objectMapper.writeValueAsString(attributes);
            } catch (Exception e1) {
                return FIXED_FALLBACK;
            }
        }
    }

    private void populateHighestValues(CurrentRequestAttributes attributes) {
        attributes.highestEventSeverity = getHighestEventSeverity(attributes);
        attributes.highestApiStatusCode = getHighestApiStatusCode(attributes);
    }

    private boolean isSerializable(Object object) {
        try {
            objectMapper.writeValueAsString(object);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Status codes compare numerically: calls that returned 200, 404 and 503 give 503, and no call
     * with a response gives null.
     */
    private Integer getHighestApiStatusCode(CurrentRequestAttributes attributes) {
        // Calls that failed without a response have no status code
        return attributes.apiLog.stream().filter(a -> a.responseCode != null).max((a1, a2) -> a1.responseCode.compareTo(a2.responseCode)).map(a -> a.responseCode).orElse(null);
    }

    /**
     * Severities compare by LogLevel enum order, so an ERROR event outranks INFO; an empty event
     * log gives null.
     */
    private String getHighestEventSeverity(CurrentRequestAttributes attributes) {
        return attributes.eventLog.stream().max((l1, l2) -> LogLevel.valueOf(l1.severity).compareTo(LogLevel.valueOf(l2.severity))).map(l -> l.severity).orElse(null);
    }
}
