/*
 * Registers the request-logging pieces as Spring beans: an error controller that takes precedence
 * over the default one, and a servlet filter built around a LogWriter that uses the application's
 * ObjectMapper. The configuration is applied before Spring Boot's error MVC setup, so this
 * controller is the one in place.
 */
package com.fensarix.logging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fensarix.logging.error.LoggingErrorController;
import com.fensarix.logging.log.LogWriter;
import com.fensarix.logging.log.LoggingFilter;

import javax.servlet.DispatcherType;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.web.ErrorAttributes;
import org.springframework.boot.autoconfigure.web.ErrorMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

@Configuration
@AutoConfigureBefore(ErrorMvcAutoConfiguration.class)
public class LoggingAutoConfiguration {

    @Bean
    @Primary // Override default error page
    public static LoggingErrorController errorController(
            ServerProperties serverProperties,
            ErrorAttributes errorAttributes) {
        return new LoggingErrorController(serverProperties, errorAttributes);
    }

    @Bean
    public static FilterRegistrationBean loggingfilter(ObjectMapper mapper, Environment env) {
        // The error dispatch gets its own request log, for the error controller to write to
        FilterRegistrationBean registration = new FilterRegistrationBean(new LoggingFilter(new LogWriter(mapper), env));
        // Both dispatch types are listed because with REQUEST alone the filter would not run when
        // the container forwards to the error path.
        registration.setDispatcherTypes(DispatcherType.REQUEST, DispatcherType.ERROR);
        return registration;
    }
}
