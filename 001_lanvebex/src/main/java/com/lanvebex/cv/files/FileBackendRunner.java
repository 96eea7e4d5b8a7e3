/*
 * Resolves file URLs for search hits before a deadline. add records each requested FileTypeURL in
 * an insertion-ordered map, keyed by type, hit index and did. compute runs the URL-resolving tasks
 * on the executor until the absolute time maxtime, merges their valid results into the same map,
 * then passes every entry that has a URL to the functor and releases it to the pool. close only
 * clears the map, and metas adds nothing.
 */
package com.lanvebex.cv.files;

import com.lanvebex.cv.Log;
import com.lanvebex.federated_search.utils.ExecutorUtils;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class FileBackendRunner implements FileBackend {

    public FileBackendRunner(ExecutorService executor, long maxtime) {
        this.executor = ExecutorUtils.nonNullExecutorService(executor);
        this.maxtime = maxtime;
    }

    final ExecutorService executor;
    /**
     * LinkedHashMap keeps insertion order, so process calls follow the order in which entries were
     * first added. It is not thread-safe.
     */
    final Map<String, FileTypeURL> fileURLs = new LinkedHashMap<>();
    /**
     * Absolute deadline in epoch milliseconds, because compute subtracts
     * System.currentTimeMillis() from it. For example, a deadline 500 ms ahead gives invokeAll a
     * 500 ms budget.
     */
    final long maxtime;

    @Override
    public void metas(Collection<FileType> files, Consumer<String> addMetaIfRequested) {
    }

    @Override
    public void add(Hit h, FileTypeURL ftu, Collection<FileType> files) {
        // A duplicate key replaces the earlier entry; the displaced instance is logged but not
        // released.
        var existingUrl = fileURLs.put(ftu.getKey(), ftu);
        if (null != existingUrl) {
            logger.error("file {} requested twice", ftu.getKey());
        }
    }

    @Override
    public void compute(List<Callable<FileTypeURL[]>> getURL, FileBackendFunctor functor) {
        List<Future<FileTypeURL[]>> futureResults;
        if (executor == null || getURL.isEmpty()) {
            futureResults = Collections.emptyList();
        } else {
            try {
                logger.info("File Resolution remaining time: {} ms", (maxtime - System.currentTimeMillis()));
                // invokeAll returns once every task is done or the remaining time has elapsed, and
                // it cancels tasks that have not finished.
                futureResults = executor.invokeAll(getURL, (maxtime - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                functor.timeout();
                logger.info("Failed to retrieve some urls, interrupted in compute", e);
                futureResults = Collections.emptyList();
            }
        }

        // Iterates backwards, so for equal keys the result of the earliest task is put last and
        // wins.
        for (int i = futureResults.size() - 1; i >= 0; i--) {
            try {
                // A zero wait is enough because invokeAll has already returned; cancelled tasks
                // throw CancellationException, which is caught below.
                for (FileTypeURL ftu : futureResults.get(i).get(0, TimeUnit.MILLISECONDS)) {
                    if (ftu != null && ftu.isValid() && ftu.hasURL()) {
                        var previous = fileURLs.put(ftu.getKey(), ftu);
                        if (previous != null) {
                            // The displaced entry, whether it came from add or from a later task,
                            // is returned to the pool.
                            previous.release();
                        }
                    }
                }
            } catch (ExecutionException e) {
                logger.info("Failed to retrieve some urls, skip block", e.getCause());
            } catch (InterruptedException | CancellationException | TimeoutException e) {
                // Called once for each failed future, so the functor may receive several timeout
                // notices in a single compute.
                functor.timeout();
                if (logger.isTraceEnabled()) {
                    logger.trace("Failed to retrieve some urls, skip block", e);
                } else if (logger.isDebugEnabled()) {
                    logger.debug("Failed to retrieve some urls, skip block - {}", e.getClass().getName());
                } else {
                    logger.info("Failed to retrieve some urls, skip block");
                }
            }
        }
        // Only entries with a type and a non-empty URL reach the functor. Entries still lacking a
        // URL stay in the map unreleased until close.
        for (FileTypeURL ftu : fileURLs.values()) {
            if (ftu != null && ftu.isValid() && ftu.hasURL()) {
                functor.process(ftu.getIndexHit(), ftu);
                ftu.release();
            }
        }
    }

    @Override
    public void close() {
        fileURLs.clear();
    }

    private static final Logger logger = Log.logger(FileBackendRunner.class);

}
