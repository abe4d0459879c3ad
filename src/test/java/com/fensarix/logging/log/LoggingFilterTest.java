/*
 * Runs LoggingFilter once on a mock request that has no headers, with an empty environment. It
 * captures the attributes passed to write instead of printing them, and checks the defaults the
 * filter fills in.
 */
package com.fensarix.logging.log;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.junit.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;

public class LoggingFilterTest {

    private CurrentRequestAttributes written;

    @Test
    public void defaultsWithoutHeadersOffCloudFoundry() throws Exception {
        // write is overridden to keep the attributes for the assertions.
        LogWriter logWriter = new LogWriter(new ObjectMapper()) {
            @Override
            public void write(CurrentRequestAttributes attributes) {
                written = attributes;
            }
        };
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/hello");
        new LoggingFilter(logWriter, new MockEnvironment())
                .doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

        // Parsing and printing the id again proves it is a UUID in canonical form.
        assertThat(UUID.fromString(written.requestId).toString()).isEqualTo(written.requestId);
        assertThat(written.path).isEqualTo("http://localhost/hello");
        assertThat(written.ipAddress).isEqualTo(request.getRemoteAddr());
        // The empty MockEnvironment has no Cloud Foundry settings, and the expected zone in that
        // case is AWS.
        assertThat(written.cloudFoundryStatus.zone).isEqualTo("AWS");
    }
}
