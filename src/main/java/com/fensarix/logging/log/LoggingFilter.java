/*
 * Wraps each request dispatch. It builds a CurrentRequestAttributes record from the inbound
 * request and platform properties, and puts it in the CurrentRequestLogger thread-local for the
 * rest of the chain. After the chain ends it fills in the status and duration, writes the record
 * through LogWriter and clears the thread-local. An incoming request ID header is reused when
 * present; otherwise a random UUID is assigned.
 */
package com.fensarix.logging.log;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;

/**
 * A logging filter that stores all inbound request metadata and writes all logs at the end of
 * processing
 */
public class LoggingFilter extends GenericFilterBean {

    public static final String REQUEST_ID_HEADER = "X-MNS-REQUEST-ID";
    private final LogWriter logWriter;
    private final Environment environment;

    /**
     * Maps the application's domain (the URI text after its first dot) to a zone label; any domain
     * not listed maps to null.
     */
    private static final Map<String, String> ZONES = new HashMap<String, String>() {
        {
            put("eu-gb.mybluemix.net", "bluemix-eu");
            put("mybluemix.net", "bluemix-us");
            put("scapp.io", "swisscom");
            put("cfapps.io", "pivotal");
            put("AWS", "AWS");
        }
    };

    public LoggingFilter(LogWriter logWriter, Environment environment) {
        this.logWriter = logWriter;
        this.environment = environment;
    }

    private CloudFoundryStatus getCloudFoundryStatus() {
        CloudFoundryStatus cf = new CloudFoundryStatus();
        cf.name = environment.getProperty("vcap.application.name");
        cf.spaceName = environment.getProperty("vcap.application.space_name");
        cf.instanceIndex = environment.getProperty("vcap.application.instance_index");
        cf.zone = getProvider();
        return cf;
    }

    private String getProvider() {
        String uri = environment.getProperty("vcap.application.application_uris", ".AWS");
        // For "myapp.eu-gb.mybluemix.net" this gives "eu-gb.mybluemix.net". The default ".AWS"
        // gives "AWS", and with no dot indexOf returns -1, so the whole string is kept.
        String domain = uri.substring(uri.indexOf(".") + 1);
        return ZONES.get(domain);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            CurrentRequestAttributes attributes = new CurrentRequestAttributes();
            attributes.timestamp = new Date();
            attributes.path = httpServletRequest.getRequestURL().toString();
            // The request URL excludes the query string, so the query is appended when it is
            // non-empty.
            if (!StringUtils.isEmpty(httpServletRequest.getQueryString())) {
                attributes.path = attributes.path + "?" + httpServletRequest.getQueryString();
            }
            attributes.method = httpServletRequest.getMethod();
            // Prefers the forwarded-for header set by proxies and uses the socket address only
            // when that header is absent.
            attributes.ipAddress = httpServletRequest.getHeader("X-FORWARDED-FOR");
            if (attributes.ipAddress == null) {
                attributes.ipAddress = request.getRemoteAddr();
            }
            attributes.cloudFoundryStatus = getCloudFoundryStatus();

            String requestId = httpServletRequest.getHeader(REQUEST_ID_HEADER);
            if (StringUtils.isEmpty(requestId)) {
                attributes.requestId = UUID.randomUUID().toString();
            } else {
                attributes.requestId = requestId;
            }
            // Must happen before the chain runs, since downstream code and the client interceptor
            // read these attributes.
            CurrentRequestLogger.setAttributes(attributes);

            chain.doFilter(request, response);

        } catch (IOException | ServletException | RuntimeException | Error e) {
            // The container sets the error status only after this filter has returned
            CurrentRequestLogger.currentAttributes().statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            // Rethrown unchanged after recording 500, so the container still handles the failure.
            throw e;
        } finally {
            CurrentRequestAttributes attributes = CurrentRequestLogger.currentAttributes();
            // A status already set by the catch block is kept; otherwise the response's current
            // status is used.
            if (attributes.statusCode == null) {
                attributes.statusCode = ((HttpServletResponse) response).getStatus();
            }
            // Milliseconds since the entry timestamp, so an entry at 1000 and an end at 1480 gives
            // 480.
            attributes.totalDuration = new Date().getTime() - attributes.timestamp.getTime();
            logWriter.write(attributes);
            // Clearing stops a pooled thread from carrying this request's data into the next
            // request.
            CurrentRequestLogger.clearAttributes();
        }
    }
}
