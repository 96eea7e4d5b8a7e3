package com.lanvebex.federated_search.utils;

import com.lanvebex.federated_search.Timer;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The servlet's two loggers and its log context: the request's id, user, tenant and hash are
 * kept in the logging MDC so every line of a request can carry them.
 */
public class Log {

    public static final Logger logger = LoggerFactory.getLogger("CVServlet");
    public static final Logger startup = LoggerFactory.getLogger("CVServlet_startup");

    /** Closing it puts back the MDC that was in place when it was opened. */
    public static final class Context implements AutoCloseable {
        private final Map<String, String> previous;

        private Context(Map<String, String> previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            restore(previous);
        }
    }

    public static Logger getLogger(Class<?> cls) {
        return LoggerFactory.getLogger(cls);
    }

    /**
     * Replaces the MDC with the given key, value pairs (null values are left out) until the
     * context is closed. logContext(null) runs with an empty MDC.
     */
    public static Context logContext(String... keyValues) {
        Context ctx = new Context(MDC.getCopyOfContextMap());
        MDC.clear();
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                MDC.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return ctx;
    }

    /** The task runs with the MDC of the thread that wraps it, whichever thread runs it. */
    public static <T> Callable<T> wrap(Callable<T> task) {
        final Map<String, String> context = MDC.getCopyOfContextMap();
        return () -> {
            Map<String, String> previous = MDC.getCopyOfContextMap();
            restore(context);
            try {
                return task.call();
            } finally {
                restore(previous);
            }
        };
    }

    /** One debug line per timer event that took time; the id, when given, starts each line. */
    public static void logTimers(Logger logger, Timer timer, Long id) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        for (Timer.Event event : Timer.Event.values()) {
            if (timer.getAccumulativeValueMillis(event) > 0) {
                logger.debug(id == null ? timer.toString(event) : timer.toString(id, event));
            }
        }
    }

    private static void restore(Map<String, String> context) {
        if (context == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }
}
