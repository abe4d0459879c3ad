/*
 * Unit tests for LogWriter.serializeSafely and for CurrentRequestLogger outside a request. Each
 * test fills a CurrentRequestAttributes by hand, then checks the highest values serializing
 * derives, the replacement of context that cannot be serialized, and the "{}" fallback when the
 * mapper throws.
 */
package com.fensarix.logging.log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;

public class LogWriterTest {

    /**
     * JUnit creates a new instance for each test, so each test starts with empty logs.
     */
    private final CurrentRequestAttributes attributes = new CurrentRequestAttributes();

    @Test
    public void highestValuesIgnoreCallsWithoutStatus() {
        // The null status stands for a call without a response; the highest of 503 and 200 is
        // expected to be 503.
        for (Integer status : Arrays.asList(503, null, 200)) {
            ApiCallEvent call = new ApiCallEvent();
            call.responseCode = status;
            attributes.apiLog.add(call);
        }
        attributes.eventLog.add(event("ERROR", null));
        attributes.eventLog.add(event("INFO", null));

        // serializeSafely is expected to set the highest fields on the attributes, which the
        // assertions then read.
        new LogWriter(new ObjectMapper()).serializeSafely(attributes);
        assertThat(attributes.highestApiStatusCode).isEqualTo(503);
        assertThat(attributes.highestEventSeverity).isEqualTo("ERROR");
    }

    @Test
    public void replacesContextThatCannotBeSerialized() {
        // Jackson by default fails on a bean with no properties, so this context cannot be
        // serialized.
        attributes.eventLog.add(event("INFO", new Object()));
        assertThat(new LogWriter(new ObjectMapper()).serializeSafely(attributes))
                .contains("\"context\":[\"Failed to serialize context\"]");
    }

    @Test
    public void fallsBackToEmptyObject() {
        ObjectMapper failing = new ObjectMapper() {
            @Override
            public String writeValueAsString(Object value) {
                throw new IllegalStateException("broken");
            }
        };
        assertThat(new LogWriter(failing).serializeSafely(attributes)).isEqualTo("{}");
    }

    @Test(expected = IllegalStateException.class)
    public void refusesEventsOutsideRequest() {
        // No request is bound to the test thread, so logging is expected to throw.
        CurrentRequestLogger.info("No request");
    }

    private LogEvent event(String severity, Object context) {
        LogEvent event = new LogEvent();
        event.severity = severity;
        event.context = Arrays.asList(context);
        return event;
    }
}
