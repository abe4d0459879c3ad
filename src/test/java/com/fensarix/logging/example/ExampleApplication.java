/*
 * Small Spring Boot web application the tests start to exercise the library. One endpoint logs an
 * info event, one logs an error from a caught exception, one makes an outbound HTTP call through
 * an intercepted RestTemplate, and one throws an uncaught exception that ends up at the error
 * controller.
 */
package com.fensarix.logging.example;

import com.fensarix.logging.client.LoggingInterceptor;
import com.fensarix.logging.log.CurrentRequestLogger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Example host application: a plain Spring Boot web application that has the library on its
 * classpath and uses it as an application would
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private final RestTemplate restTemplate = new RestTemplate();

    public ExampleApplication() {
        // Added in the constructor so that every call made through restTemplate passes through
        // LoggingInterceptor. The tests then see that call in the caller's api_log, with the same
        // request id.
        restTemplate.getInterceptors().add(new LoggingInterceptor());
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello(@RequestParam(defaultValue = "world") String name) {
        CurrentRequestLogger.info("Greeting", name);
        return "Hello " + name;
    }

    @GetMapping("/number")
    public Integer number(@RequestParam String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            CurrentRequestLogger.error("Not a number", e);
            // The exception is caught and logged here, so this request records an error event
            // without going through the error page.
            return null;
        }
    }

    @GetMapping("/call")
    public String call(@RequestParam String url) {
        return restTemplate.getForObject(url, String.class);
    }

    @GetMapping("/fail")
    public String fail() {
        // Left uncaught so that Spring dispatches to the error controller; the test expects two
        // log lines for this request.
        throw new IllegalStateException("Example failure");
    }
}
