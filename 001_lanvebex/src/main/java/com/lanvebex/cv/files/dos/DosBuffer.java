/*
 * Holds up to 100 DOS file ids of one bucket, each stored at the same index as its FileTypeURL
 * clone, and is recycled through a static queue of at most 300. call asks the owning DosBackend
 * for a file id to URL map; a failed call leaves the map empty, so every slot ends up null. Slots
 * with a non-blank URL are replaced by a withURL copy.
 */
package com.lanvebex.cv.files.dos;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.files.FileTypeURL;
import com.lanvebex.federated_search.utils.StringUtils;
import com.matrixone.fcs.dos.DOS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

public class DosBuffer implements Callable<FileTypeURL[]> {
    static final Logger logger = Log.logger(DosBuffer.class);
    static final int maxSize = 100;

    private static final ArrayBlockingQueue<DosBuffer> cache = new ArrayBlockingQueue<>(300);

    public static DosBuffer build(final DosBackend backend, final String bucket) {
        DosBuffer dos = cache.poll();
        if (dos == null) {
            dos = new DosBuffer();
        }
        // A fresh array per build is needed because call returns this array itself; reusing it
        // would overwrite results already handed out, and it also guarantees unused slots are
        // null.
        dos.fileUrls = new FileTypeURL[maxSize];
        dos.backend = backend;
        dos.bucket = bucket;
        return dos;
    }

    private final List<String> dosFileIds = new ArrayList<>(maxSize);
    private FileTypeURL[] fileUrls;
    private String bucket = null;
    private DosBackend backend = null;

    private DosBuffer() {
    }

    final boolean add(final FileTypeURL fua, final String dosFileId) {
        if (this.dosFileIds.size() >= maxSize) {
            return false;
        }
        this.fileUrls[this.dosFileIds.size()] = fua.clone();
        return this.dosFileIds.add(dosFileId);
    }

    @Override
    public FileTypeURL[] call() throws Exception {
        Map<String, String> urls = Collections.emptyMap();
        try {
            try {
                urls = this.backend.generateDOSUrls(this.bucket, this.dosFileIds);
            } catch (final DOS.DOSURLGenerationFailure e) {
                DosBuffer.logger.error("DOS failure", e);
            } catch (final Throwable e) {
                DosBuffer.logger.error("DOS unexpected failure", e);
            }
            // The loop walks all 100 slots; unfilled ones are null and skipped, and the filled
            // ones are 0 to size-1, so dosFileIds.get(i) stays in range.
            for (int i = 0; i < this.fileUrls.length; i += 1) {
                final FileTypeURL fta = this.fileUrls[i];
                if (fta != null) {
                    final String dosFileId = this.dosFileIds.get(i);
                    // Lookup is by file id, so an id added twice in one batch gets the same URL in
                    // both slots.
                    final String url = urls.get(dosFileId);
                    if (!StringUtils.isNullOrBlank(url)) {
                        if (DosBuffer.logger.isTraceEnabled()) {
                            DosBuffer.logger.trace("DOS {} url found - hit={} - fileid={} - bucket={}", this.fileUrls[i].getTypeName(), this.fileUrls[i].getDID(), dosFileId, this.bucket);
                        }
                        this.fileUrls[i] = fta.withURL(url);
                        this.backend.nbDOSFound += 1;
                    } else {
                        if (DosBuffer.logger.isTraceEnabled()) {
                            DosBuffer.logger.trace("DOS {} url NOT found - hit={} - fileid={} - bucket={}", this.fileUrls[i].getTypeName(), this.fileUrls[i].getDID(), dosFileId, this.bucket);
                        }
                        this.fileUrls[i] = null;
                    }
                }
            }
            return this.fileUrls;
        } finally {
            // fileUrls is left alone because it was just returned; the ids, bucket and backend
            // link are reset before the buffer is offered back.
            this.dosFileIds.clear();
            this.backend = null;
            this.bucket = null;
            cache.offer(this);
        }
    }

}
