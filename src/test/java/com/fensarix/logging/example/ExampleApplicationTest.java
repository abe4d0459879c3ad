/*
 * Starts the example application on a random port with a VCAP_APPLICATION property. It sends
 * requests tagged with a request id header and reads back the JSON lines printed to standard
 * output, matching them on their request_id. Each test uses its own id, so lines that other tests
 * leave in the captured output are ignored. Lines are printed after the response is sent, so
 * lines() polls the output until the expected number of lines appears.
 */
package com.fensarix.logging.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fensarix.logging.error.LoggingErrorController;
import com.fensarix.logging.log.LoggingFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs the example application and reads back the JSON lines it prints
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "VCAP_APPLICATION="
        + "{\"name\":\"shop\",\"space_name\":\"prod\",\"instance_index\":2,\"application_uris\":[\"shop.cfapps.io\"]}")
public class ExampleApplicationTest {

    /**
     * Collects everything written to the console during each test; lines() parses its text.
     */
    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private TestRestTemplate restTemplate;
    @Autowired
    private ErrorController errorController;
    /**
     * Needed because the logged path is the full URL, including host and port.
     */
    @LocalServerPort
    private int port;

    @Test
    public void autoConfigurationReplacesErrorController() {
        assertThat(errorController).isInstanceOf(LoggingErrorController.class);
    }

    @Test
    public void writesRequestLine() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set(LoggingFilter.REQUEST_ID_HEADER, "request");
        // Given so the test can check that ip_address is taken from this header rather than from
        // the socket's remote address.
        headers.set("X-FORWARDED-FOR", "client.example");
        restTemplate.exchange("/hello?name=Ann", HttpMethod.GET, new HttpEntity<>(headers), String.class);

        JsonNode line = lines("request", 1).get(0);
        assertThat(line.get("path").asText()).isEqualTo("http://localhost:" + port + "/hello?name=Ann");
        assertThat(line.get("method").asText()).isEqualTo("GET");
        assertThat(line.get("ip_address").asText()).isEqualTo("client.example");
        assertThat(line.get("status_code").asInt()).isEqualTo(200);
        assertThat(line.has("timestamp") && line.has("service_time")).isTrue();
        // The cf object takes name, space_name and instance_index from VCAP_APPLICATION, with
        // instance_index written as a string, and adds a zone of pivotal that the property does
        // not contain.
        assertThat(line.get("cf").toString())
                .isEqualTo("{\"name\":\"shop\",\"zone\":\"pivotal\",\"space_name\":\"prod\",\"instance_index\":\"2\"}");
    }

    @Test
    public void logsEvents() throws Exception {
        get("/hello?name=Ann", "info");
        JsonNode info = lines("info", 1).get(0);
        // The context array holds the extra arguments passed to info, here the name parameter
        // "Ann".
        assertThat(info.at("/event_log/0/context").toString()).isEqualTo("[\"Ann\"]");
        assertThat(info.get("highest_event_severity").asText()).isEqualTo("INFO");

        get("/number?value=x", "error");
        JsonNode error = lines("error", 1).get(0);
        assertThat(error.at("/event_log/0/message").asText()).isEqualTo("Not a number");
        // The first stack trace entry starts with the exception's class name; exactly ten entries
        // are expected.
        assertThat(error.at("/event_log/0/stackTrace/0").asText()).startsWith("java.lang.NumberFormatException");
        assertThat(error.at("/event_log/0/stackTrace").size()).isEqualTo(10);
        assertThat(error.get("highest_event_severity").asText()).isEqualTo("ERROR");
    }

    @Test
    public void logsOutboundCallsAndPassesRequestId() throws Exception {
        get("/call?url=http://localhost:" + port + "/hello", "outbound");

        // The called request carries the same id; the lines may come in either order
        List<JsonNode> lines = lines("outbound", 2);
        // The outer request is the one whose path contains /call; the other line belongs to the
        // /hello call it made.
        JsonNode outer = lines.get(0).get("path").asText().contains("/call") ? lines.get(0) : lines.get(1);
        JsonNode call = outer.at("/api_log/0");
        assertThat(call.get("url").asText()).isEqualTo("http://localhost:" + port + "/hello");
        assertThat(call.get("method").asText()).isEqualTo("GET");
        assertThat(call.get("status_code").asInt()).isEqualTo(200);
        assertThat(call.has("response_time")).isTrue();
        // Computed from the status codes in api_log; a single call with status 200 gives 200.
        assertThat(outer.get("highest_api_status_code").asInt()).isEqualTo(200);
    }

    @Test
    public void logsErrorPage() throws Exception {
        ResponseEntity<String> response = get("/fail", "failed");
        assertThat(response.getStatusCodeValue()).isEqualTo(500);
        assertThat(new ObjectMapper().readTree(response.getBody()).get("message").asText()).isEqualTo("Example failure");
        // The request's own dispatch and the error dispatch both record the failure
        List<JsonNode> failedLines = lines("failed", 2);
        // Lines keep their order in the output, so index 0 is expected to be the original dispatch
        // and index 1 the error dispatch, which carries the event.
        assertThat(failedLines.get(0).get("status_code").asInt()).isEqualTo(500);
        JsonNode failed = failedLines.get(1);
        assertThat(failed.get("status_code").asInt()).isEqualTo(500);
        assertThat(failed.get("highest_event_severity").asText()).isEqualTo("ERROR");
        assertThat(failed.at("/event_log/0/stackTrace/0").asText())
                .isEqualTo("java.lang.IllegalStateException: Example failure");

        // An unmapped path gives a 404 with no exception, yet it still goes through the error
        // dispatch and prints two lines.
        assertThat(get("/missing", "missing").getStatusCodeValue()).isEqualTo(404);
        JsonNode missing = lines("missing", 2).get(1);
        assertThat(missing.get("status_code").asInt()).isEqualTo(404);
        assertThat(missing.at("/event_log/0/severity").asText()).isEqualTo("ERROR");
        // No exception lies behind a 404, so stackTrace is a JSON null while the event's severity
        // is still ERROR.
        assertThat(missing.at("/event_log/0/stackTrace").isNull()).isTrue();
    }

    private ResponseEntity<String> get(String path, String requestId) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(LoggingFilter.REQUEST_ID_HEADER, requestId);
        // The header sets the id that the printed lines carry, so lines() can find them.
        return restTemplate.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    /** Waits for the lines of a request id: they are printed after the response is sent */
    private List<JsonNode> lines(String requestId, int count) throws Exception {
        List<JsonNode> lines = new ArrayList<>();
        // Tries up to 50 times with a 100 ms sleep, about five seconds in all. Each pass rescans
        // the whole output, and the list is cleared first so lines are not counted twice.
        for (int i = 0; i < 50 && lines.size() < count; i++) {
            Thread.sleep(100);
            lines.clear();
            for (String text : output.toString().split("\n")) {
                // Only lines that start with a brace are parsed; other console output is skipped.
                JsonNode line = text.startsWith("{") ? new ObjectMapper().readTree(text) : null;
                if (line != null && requestId.equals(line.path("request_id").asText())) {
                    lines.add(line);
                }
            }
        }
        // The size must be exact, so the test also fails if the output holds more matching lines
        // than expected.
        assertThat(lines).hasSize(count);
        return lines;
    }
}
