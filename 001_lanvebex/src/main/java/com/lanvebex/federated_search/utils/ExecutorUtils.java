/*
 * Supplies an ExecutorService to callers that may have no thread pool. nonNullExecutorService
 * returns the executor it is given, or, for null, a new one that runs each task synchronously in
 * the submitting thread through AbstractExecutorService's submit and invoke methods.
 */
package com.lanvebex.federated_search.utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtils {

    private ExecutorUtils() {
    }

    /** Runs each task at once in the thread that submits it; refuses tasks after shutdown. */
    public static ExecutorService currentThreadExecutor() {
        return new AbstractExecutorService() {
            // The flag is volatile so that a shutdown in one thread is seen by submitters on other
            // threads. There is no queue, so this one flag is the executor's whole state.
            private volatile boolean shutdown;

            @Override
            public void execute(Runnable command) {
                if (shutdown) {
                    throw new RejectedExecutionException("executor is shut down");
                }
                command.run();
            }

            @Override
            public void shutdown() {
                shutdown = true;
            }

            @Override
            public List<Runnable> shutdownNow() {
                shutdown = true;
                // Tasks are never queued, so there are no pending tasks to hand back.
                return Collections.emptyList();
            }

            @Override
            public boolean isShutdown() {
                return shutdown;
            }

            @Override
            public boolean isTerminated() {
                // isTerminated and awaitTermination only report the shutdown flag.
                // awaitTermination returns at once and never waits for the timeout.
                return shutdown;
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return shutdown;
            }
        };
    }

    public static ExecutorService nonNullExecutorService(ExecutorService executor) {
        return executor != null ? executor : currentThreadExecutor();
    }
}
