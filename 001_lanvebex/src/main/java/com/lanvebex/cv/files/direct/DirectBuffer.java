/*
 * Holds a batch of up to 50 file requests and resolves their URLs through the owning DirectBackend
 * when run as a Callable. add stores each FileTypeURL clone and its BusinessObjectProxy at the
 * same index, so results line up with insertion order. call tries the whole batch in one FCS call;
 * on an exception, an interrupt or a URL count that does not match, it retries one entry at a
 * time, leaving unresolved slots null. Instances are recycled through a static bounded queue: call
 * clears the batch, detaches it and offers it back, and build reattaches it, so a batch must not
 * be touched after call.
 */
package com.lanvebex.cv.files.direct;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.files.FileTypeURL;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

import org.slf4j.Logger;

public class DirectBuffer implements Callable<FileTypeURL[]> {
    static final Logger logger = Log.logger(DirectBuffer.class);
    static final int maxSize = 50;

    /**
     * Shared by all backends; at most 300 idle buffers are kept, and offer simply drops any beyond
     * that.
     */
    private static final ArrayBlockingQueue<DirectBuffer> cache = new ArrayBlockingQueue<>(300);

    public static DirectBuffer build(DirectBackend backend) {
        DirectBuffer direct = cache.poll();
        if (direct == null) {
            direct = new DirectBuffer();
        }
        direct.backend = backend;
        return direct;
    }

    /**
     * Allocated once per instance and not cleared on reuse; stale slots at or past bopList.size()
     * are never read, because both loops in call stop at the batch size.
     */
    private final FileTypeURL[] fileUrls;
    private final ArrayList<BusinessObjectProxy> bopList = new ArrayList<>(maxSize);
    private DirectBackend backend;

    private DirectBuffer() {
        this.fileUrls = new FileTypeURL[maxSize];
    }

    /**
     * Returns false when full so the caller starts a new batch; the proxy's fourth argument joins
     * id and format, so "ab12" and "generic" give "ab12/generic".
     */
    final boolean add(final FileTypeURL fua, final String physicalid, final String filename, final String format) {
        if (this.bopList.size() >= maxSize) {
            return false;
        }
        this.fileUrls[this.bopList.size()] = fua.clone();
        return this.bopList.add(new BusinessObjectProxy(physicalid, format, filename, physicalid + '/' + format, false, false));
    }

    @Override
    public FileTypeURL[] call() throws Exception {
        final Context context = this.backend.poolContext();
        // The result is a new array sized to the batch, so recycling this buffer never alters a
        // returned array, and a null context yields that many nulls.
        final FileTypeURL[] fileUrls = new FileTypeURL[this.bopList.size()];
        try {
            assert (this.bopList.size() <= fileUrls.length);
            if (context == null) {
                return fileUrls;
            }
            // Thread.interrupted clears the flag, so an interrupt here skips the batch call, and
            // the one-by-one loop stops only if the thread is interrupted again.
            if (!Thread.interrupted()) {
                boolean failure = false;
                String[] urls = null;
                try {
                    urls = this.backend.getFileURLs(context, this.bopList);
                } catch (final Exception e) {
                    DirectBuffer.logger.info("FCS error", e);
                    failure = true;
                }
                // Exactly one URL per proxy is required because URLs are paired by index; a null
                // result or any other length goes to the one-by-one retry.
                if (!failure && (urls != null) && (urls.length == this.bopList.size())) {
                    // All urls were resolved in a single call
                    for (int i = 0; i < urls.length; i += 1) {
                        fileUrls[i] = this.fileUrls[i].withURL(urls[i]);
                        if (DirectBuffer.logger.isTraceEnabled()) {
                            DirectBuffer.logger.trace("FCS url {} found - hit={} - filename={} - physicalid={} - format={}", this.fileUrls[i].getTypeName(), this.fileUrls[i].getDID(), this.bopList.get(i).getFileName(),
                                    this.bopList.get(i).getFileId(), this.bopList.get(i).getFormat());
                        }
                    }
                    synchronized (this.backend) {
                        this.backend.nbMCSFound += urls.length;
                    }
                    return fileUrls;
                }
            }
            // Something went wrong: retry one by one
            DirectBuffer.logger.info("Failed to retrieve some urls from the FCS -> fallback mode");
            DirectBuffer.logger.info("Retry to retrieve the files, one by one");
            // One single-element list is reused; clearing it in finally makes each retry send
            // exactly one proxy.
            final ArrayList<BusinessObjectProxy> bop = new ArrayList<>(1);
            for (int i = 0; (i < this.bopList.size()) && !Thread.interrupted(); i += 1) {
                try {
                    bop.add(this.bopList.get(i));
                    final String[] url = this.backend.getFileURLs(context, bop);
                    if ((url != null) && (url.length == 1)) {
                        if (DirectBuffer.logger.isTraceEnabled()) {
                            DirectBuffer.logger.trace("FCS {} url found - hit={} - filename={} - physicalid={} - format={}", this.fileUrls[i].getTypeName(), this.fileUrls[i].getDID(), this.bopList.get(i).getFileName(),
                                    this.bopList.get(i).getFileId(), this.bopList.get(i).getFormat());
                        }
                        fileUrls[i] = this.fileUrls[i].withURL(url[0]);
                        synchronized (this.backend) {
                            this.backend.nbMCSFound += 1;
                        }
                    } else {
                        if (DirectBuffer.logger.isTraceEnabled()) {
                            DirectBuffer.logger.trace("FCS {} url NOT found - hit={} - filename={} - physicalid={} - format={}", this.fileUrls[i].getTypeName(), this.fileUrls[i].getDID(), this.bopList.get(i).getFileName(),
                                    this.bopList.get(i).getFileId(), this.bopList.get(i).getFormat());
                        }
                        fileUrls[i] = null;
                    }
                } catch (final Throwable e) {
                    DirectBuffer.logger.info("(one by one mode) Failed to retrieve some urls from the FCS: {}", bop.get(0).getOID(), e);
                    fileUrls[i] = null;
                } finally {
                    bop.clear();
                }
            }
            return fileUrls;
        } finally {
            // Cleanup runs on every exit: the proxies are dropped, the context goes back to the
            // backend, the backend link is cut and the buffer is offered back to the cache.
            this.bopList.clear();
            this.backend.releaseContext(context);
            this.backend = null;
            cache.offer(this);
        }
    }
}
