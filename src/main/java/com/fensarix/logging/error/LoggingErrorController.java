/*
 * Extends Spring Boot's basic error controller so that each time it builds the error attributes
 * for an error response, it also passes the error message and the exception behind it to
 * CurrentRequestLogger.error. It then returns the attributes unchanged, so the response body stays
 * the same as Spring Boot's own.
 */
package com.fensarix.logging.error;

import com.fensarix.logging.log.CurrentRequestLogger;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.web.BasicErrorController;
import org.springframework.boot.autoconfigure.web.ErrorAttributes;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring Boot's error controller that also records each error it answers as an ERROR event
 * in the current request log
 */
public class LoggingErrorController extends BasicErrorController {

    /**
     * Kept here so getErrorAttributes can look up the exception for the current request; the
     * superclass is given the same instance.
     */
    private final ErrorAttributes errorAttributes;

    public LoggingErrorController(ServerProperties serverProperties, ErrorAttributes errorAttributes) {
        super(errorAttributes, serverProperties.getError());
        this.errorAttributes = errorAttributes;
    }

    @Override
    protected Map<String, Object> getErrorAttributes(HttpServletRequest request, boolean includeStackTrace) {
        Map<String, Object> attributes = super.getErrorAttributes(request, includeStackTrace);
        // getError takes RequestAttributes, so the servlet request is wrapped first. The result
        // can be null when no exception caused the error, as with a 404 for an unmapped path.
        Throwable cause = errorAttributes.getError(new ServletRequestAttributes(request));
        // String.valueOf turns a missing message into the text "null" rather than throwing.
        CurrentRequestLogger.error(String.valueOf(attributes.get("message")), cause);
        return attributes;
    }
}
