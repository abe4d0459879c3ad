/*
 * Records each outgoing REST client call in the current request's API log and passes the inbound
 * request ID on in a header. It depends on LoggingFilter having set attributes on this thread.
 * Otherwise currentAttributes throws IllegalStateException before the call is sent.
 */
package com.fensarix.logging.client;

import com.fensarix.logging.log.ApiCallEvent;
import com.fensarix.logging.log.CurrentRequestAttributes;
import com.fensarix.logging.log.CurrentRequestLogger;
import com.fensarix.logging.log.LoggingFilter;

import java.io.IOException;
import java.util.Date;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * A client interceptor that stores API call metadata and adds the request ID to
 * all 3rd party API calls made by a Spring REST Client
 */
public class LoggingInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // The event is added to the log before execution, so a call that throws still appears,
        // with a null status code.
        ApiCallEvent apiCallEvent = CurrentRequestLogger.addApiCall(request.getMethod().toString(), request.getURI().toString());
        CurrentRequestAttributes currentRequestAttributes = CurrentRequestLogger.currentAttributes();
        request.getHeaders().add(LoggingFilter.REQUEST_ID_HEADER, currentRequestAttributes.requestId);
        Date startTime = new Date();
        try {
            ClientHttpResponse response = execution.execute(request, body);
            apiCallEvent.responseCode = response.getRawStatusCode();
            return response;
        } finally {
            // Runs on success and on exception, so elapsed time is always recorded; a start at
            // 1000 ms and an end at 1250 ms gives 250.
            apiCallEvent.elapsedMillis = new Date().getTime() - startTime.getTime();
        }
    }
}
