/*
 * Collects file references from search hits and later turns each one into an FCS redirect URL
 * handed to a callback. add reads the first value of the filename, physical id and format metas
 * named by the FileType and queues them with the hit index. compute resolves every queued entry
 * through FCSRedirectURL using the servlet's context, passes the resulting URL to the functor, and
 * then empties the queue. close logs how many entries were accepted over the backend's life.
 */
package com.lanvebex.cv.fcs.redirect;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.Log;
import com.lanvebex.cv.fcs.FCSBackendInterface;
import com.lanvebex.cv.fcs.FileType;
import com.lanvebex.cv.fcs.TypeURL;
import com.lanvebex.cv.fcs.functor.ComputeFunctorInterface;
import com.lanvebex.federated_search.Timer;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.matrixone.fcs.rest.FCSRedirectURL;

import java.util.ArrayList;
import java.util.List;

public class RedirectBackend implements FCSBackendInterface {

    final static String className = RedirectBackend.class.getSimpleName();
    final CVServletParam cvServletParam;
    /**
     * One queued request; indexHit routes the resulting URL back to its hit.
     */
    static final class URLInfo {
        public int indexHit;
        public FileType fileType;
        public String physicalid;
        public String filename;
        public String format;
    }
    private final List<URLInfo> info;

    /**
     * Counts accepted entries across all compute calls, because clearing the queue does not reset
     * it; only close reads it.
     */
    private int nbURL = 0;

    public RedirectBackend(final CVServletParam cvServletParam) {
        this.cvServletParam = cvServletParam;
        this.info = new ArrayList<>();
    }

    @Override
    public boolean add(final Hit hit, final int indexHit, final FileType fileType) {
        // A null file type, or any of the three metas missing or empty, rejects the hit and
        // returns false.
        if (fileType != null) {
            final URLInfo info = new URLInfo();

            final Meta filenameMeta = hit.getMeta(fileType.filename);
            final Meta physicalidMeta = hit.getMeta(fileType.physicalid);
            final Meta format = hit.getMeta(fileType.sdFormat);

            if (filenameMeta != null && physicalidMeta != null && format != null) {
                final List<String> physicalidMetaList = physicalidMeta.getStringValues();
                final List<String> filenameMetaList = filenameMeta.getStringValues();
                final List<String> formatMeta = format.getStringValues();
                if (physicalidMetaList != null && !physicalidMetaList.isEmpty() && filenameMetaList != null && !filenameMetaList.isEmpty()
                        && formatMeta != null && !formatMeta.isEmpty()) {
                    // Only the first value of each multi-valued meta is used.
                    info.physicalid = physicalidMetaList.get(0);
                    info.filename = filenameMetaList.get(0);
                    info.format = formatMeta.get(0);
                    info.fileType = fileType;
                    info.indexHit = indexHit;
                    nbURL++;
                    return this.info.add(info);
                }
            }
        }
        return false;
    }

    @Override
    public void compute(final ComputeFunctorInterface cfi) {
        this.cvServletParam.timer.start(Timer.Event.ICON_THUMBNAIL);
        try {
            // An empty queue still starts and stops the thumbnail timer.
            if (!info.isEmpty()) {
                String url;
                for (final URLInfo i: info) {
                    url = FCSRedirectURL.getURL(this.cvServletParam.getM1Context(), i.physicalid, i.format, i.filename);
                    final TypeURL type = new TypeURL(i.fileType, url);
                    cfi.process(i.indexHit, type);
                }
            }
        } finally {
            // The queue is cleared and the timer stopped even when URL resolution or the functor
            // throws, so a failed batch is dropped rather than kept for the next call.
            info.clear();
            this.cvServletParam.timer.stop(Timer.Event.ICON_THUMBNAIL);
        }
    }

    @Override
    public void close() {
        Log.logger.info("[{}][{}] URL, Redirect Nb: {}", cvServletParam.id, className, nbURL);
    }
}
