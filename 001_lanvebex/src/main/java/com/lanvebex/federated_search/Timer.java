package com.lanvebex.federated_search;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Time spent in each step of a request. An event can be started and stopped many times: its
 * runs add up. Safe to use from several threads.
 */
public class Timer {

    public enum Event {
        BUILD_INDEXED_SECURITY,
        BUILD_QUERY,
        CLOUDVIEW,
        COMPLETE_QUERY,
        CONFIG_XML,
        DOS,
        DS6W_FACET,
        DS6W_LINEAGE,
        EXPAND_SGI,
        FACETS_CONFIG_LOAD,
        FCS,
        FILES,
        HASEARCHCLIENT,
        ICON_THUMBNAIL,
        IP_EXPORT_CONTROL,
        LOGIN,
        MULTIVAULT_MERGE_PROCESS,
        MULTIVAULT_QUERY_PROCESS_TIME,
        NLS,
        ON_BEHALF_PROCESS_TIME,
        PARSE_QUERY,
        PARSE_RESULT,
        PROCESS_HIT,
        PROCESS_QUERY,
        RECENT_CONTENT,
        RUN_QUERY,
        SECU_BO,
        SECU_REL,
        SGI_CALL,
        SGI_PARSE_RESULT,
        TIMESTAMP,
        WRITE_ANSWER
    }

    private static final class Run {
        long started = -1;
        long last;
        long total;
    }

    private final String name;
    private final Map<Event, Run> runs = new EnumMap<>(Event.class);

    public Timer(String name) {
        this.name = name;
    }

    public synchronized void start(Event event) {
        runs.computeIfAbsent(event, e -> new Run()).started = System.nanoTime();
    }

    /** Ends the current run and returns its length in ms; 0 when the event was not started. */
    public synchronized long stop(Event event) {
        Run run = runs.get(event);
        if (run == null || run.started < 0) {
            return 0;
        }
        run.last = System.nanoTime() - run.started;
        run.total += run.last;
        run.started = -1;
        return TimeUnit.NANOSECONDS.toMillis(run.last);
    }

    /** While the event runs, the time since its start; after, the length of its last run. */
    public synchronized long getElapsedTimeMillis(Event event) {
        Run run = runs.get(event);
        if (run == null) {
            return 0;
        }
        return TimeUnit.NANOSECONDS.toMillis(run.started >= 0 ? System.nanoTime() - run.started : run.last);
    }

    /** The sum of the event's finished runs. */
    public synchronized int getAccumulativeValueMillis(Event event) {
        Run run = runs.get(event);
        return run == null ? 0 : (int) TimeUnit.NANOSECONDS.toMillis(run.total);
    }

    /** "##### [TIMER][name][EVENT][ms][ms] #####" with the accumulated time. */
    public String toString(Event event) {
        return "##### [TIMER][" + name + "][" + event + "][" + getAccumulativeValueMillis(event) + "][ms] #####";
    }

    /** As toString(event), with the request id first: "##### [id][TIMER]...". */
    public String toString(long id, Event event) {
        return "##### [" + id + "]" + toString(event).substring(6);
    }
}
