/*
 * Gives static access to the request attributes held in a thread-local, so code on the request
 * thread can append info events, error events or API call records. LoggingFilter must call
 * setAttributes before any of these and clearAttributes afterwards. Calls made on another thread,
 * or outside a request, fail with IllegalStateException.
 */
package com.fensarix.logging.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.logging.LogLevel;
import org.springframework.core.NamedThreadLocal;

/**
 * Stores current request information and logs to the {@link CurrentRequestAttributes} object.
 *
 * The message, context and stack trace will be stored in the event log as part of the {@link
 * CurrentRequestAttributes} for the current request log
 *
 */
public class CurrentRequestLogger {

    private static final ThreadLocal<CurrentRequestAttributes> threadLocal = new NamedThreadLocal<>("Logging Info");
    private static final int MAX_STACK_SIZE = 10;

    public static void info(String message, Object... context) {
        LogEvent logEvent = new LogEvent();
        logEvent.message = message;
        // Arrays.asList wraps the varargs array; with no extra arguments the context is an empty
        // list.
        logEvent.context = Arrays.asList(context);
        logEvent.timestamp = new Date();
        logEvent.severity = LogLevel.INFO.name();
        currentAttributes().eventLog.add(logEvent);
    }

    public static void error(String message, Throwable cause) {
        LogEvent logEvent = new LogEvent();
        logEvent.message = message;
        if (cause != null) {
            logEvent.stackTrace = getStackTrace(cause);
        }
        logEvent.timestamp = new Date();
        logEvent.severity = LogLevel.ERROR.name();
        currentAttributes().eventLog.add(logEvent);
    }

    private static List<String> getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        // Splitting on newline plus tab yields the exception header first, then each frame line
        // that follows a tab.
        final List<String> stack = Arrays.asList(sw.getBuffer().toString().split("\\n\\t"));
        // Keeps at most ten entries: a trace split into 25 pieces is cut to the first 10, and one
        // with 4 pieces keeps all 4.
        return stack.subList(0, Math.min(stack.size(), MAX_STACK_SIZE));
    }

    public static ApiCallEvent addApiCall(String method, String url) {
        ApiCallEvent apiCall = new ApiCallEvent();
        apiCall.method = method;
        apiCall.url = url;
        currentAttributes().apiLog.add(apiCall);
        return apiCall;
    }

    public static CurrentRequestAttributes currentAttributes() {
        // Throws rather than returning null, so a missing setup fails right at the caller.
        return Optional.ofNullable(threadLocal.get()).orElseThrow(() -> new IllegalStateException("Not Initialised"));
    }

    public static void setAttributes(CurrentRequestAttributes attributes) {
        threadLocal.set(attributes);
    }

    public static void clearAttributes() {
        threadLocal.remove();
    }
}
