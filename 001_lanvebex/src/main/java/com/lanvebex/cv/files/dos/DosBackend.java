/*
 * Wraps another FileBackend and groups DOS file ids taken from hits into DosBuffer batches of up
 * to 100, kept per bucket, so each batch resolves one bucket in a single DOS call. metas adds the
 * bucket, file id and taxonomy metas for each type, add fills the batches, and compute queues each
 * batch as a Callable and then empties the map. generateDOSUrls is the entry point those batches
 * call back into, using this backend's tenant and a fixed 2h URL lifetime. Each call is also
 * forwarded to the wrapped backend.
 */
package com.lanvebex.cv.files.dos;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.config.CVServletConfig;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileBackendFunctor;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.files.FileTypeURL;
import com.lanvebex.federated_search.utils.CollectionUtils;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.matrixone.fcs.dos.DOS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.slf4j.Logger;

public class DosBackend implements FileBackend {

    private final static Logger logger = Log.logger(DosBackend.class);

    public static final String VISU_2DT_BUCKET = "ldvspace2dt";

    private final FileBackend backend;
    final String tenant;
    /**
     * Keyed by bucket; the last list element is the batch currently being filled for that bucket.
     */
    private final Map<String, List<DosBuffer>> buffers = new HashMap<>();
    /**
     * nbDOSCall is bumped by generateDOSUrls and nbDOSFound by DosBuffer; close only reports them.
     */
    int nbDOSCall = 0;
    int nbDOSFound = 0;

    /** Time to Live for a DOS url : 2h0min (in milliseconds) **/
    public static final long DOS_URL_EXPIRATION_MS = 7200000L;

    public DosBackend(final FileBackend backend, final String tenant) {
        super();
        this.backend = backend;
        this.tenant = tenant;
    }

    protected String extractDosBucket(final Hit hit, final FileTypeURL fileTypeURL) {
        return CloudViewUtils.getMeta(hit, fileTypeURL.getType().getCVFile(CloudViewName.FILE_DOS_BUCKET));
    }

    protected String extractDosFileId(final Hit hit, final FileTypeURL fileTypeURL) {
        return CloudViewUtils.getMeta(hit, fileTypeURL.getType().getCVFile(CloudViewName.FILE_DOS_FILEID));
    }

    @Override
    public void metas(final Collection<FileType> types, final Consumer<String> meta) {
        for (final FileType fileType : types) {
            meta.accept(fileType.getCVFile(CloudViewName.FILE_DOS_BUCKET));
            meta.accept(fileType.getCVFile(CloudViewName.FILE_DOS_FILEID));
            meta.accept("flattenedtaxonomies");
        }
        this.backend.metas(types, meta);
    }

    /**
     * Returns true unless some flattenedtaxonomies value equals "types/Drawing", so a hit with no
     * taxonomy values counts as not a drawing; ["types/Part", "types/Drawing"] gives false.
     */
    private boolean isTypeNotDrawing(final Hit hit) {
        boolean isNotDrawing = true;

        for (final String n_types : CloudViewUtils.getMetas(hit, "flattenedtaxonomies")) {
            if (n_types.equals("types/Drawing")) {
                isNotDrawing = false;
            }
        }

        return isNotDrawing;
    }

    @Override
    public void add(final Hit hit, final FileTypeURL fileTypeURL, final Collection<FileType> otherTypes) {
        final String dosBucket = this.extractDosBucket(hit, fileTypeURL);
        final String dosFileId = this.extractDosFileId(hit, fileTypeURL);
        if (!StringUtils.isNullOrBlank(dosBucket) && !StringUtils.isNullOrBlank(dosFileId)) {
            // A hit in the ldvspace2dt bucket whose taxonomies lack types/Drawing is left out of
            // the batches while the config flag is off; it still reaches the wrapped backend
            // below.
            final boolean specificCaseVisu2DT = dosBucket.equals(VISU_2DT_BUCKET) && isTypeNotDrawing(hit) && !CVServletConfig.useDosVisu2DTWhenAvailable();
            if (!specificCaseVisu2DT) {
                if (logger.isTraceEnabled()) {
                    logger.trace("DOS {} url to resolve - hit={} - fileid={} - bucket={}", fileTypeURL.getTypeName(), hit.getDid(), dosFileId, dosBucket);
                }
                final List<DosBuffer> vec = this.buffers.computeIfAbsent(dosBucket, key -> new ArrayList<>());
                DosBuffer last = CollectionUtils.last(vec);
                // When the bucket has no current batch or it is full at 100, a new batch for that
                // bucket is appended and the add is retried.
                while ((last == null) || !last.add(fileTypeURL, dosFileId)) {
                    vec.add(last = DosBuffer.build(this, dosBucket));
                }
            }
        }
        this.backend.add(hit, fileTypeURL, otherTypes);
    }

    @Override
    public void compute(final List<Callable<FileTypeURL[]>> compute, final FileBackendFunctor addMetas) {
        try {
            this.buffers.values().stream().flatMap(Collection::stream).map(com.lanvebex.federated_search.utils.Log::wrap).forEach(compute::add);
            this.backend.compute(compute, addMetas);
        } finally {
            // Reset in finally so the next round starts with empty lists even if the wrapped
            // backend throws.
            this.buffers.values().forEach(List::clear);
            this.buffers.clear();
        }
    }

    public Map<String, String> generateDOSUrls(final String dosBucket, final List<String> dosFileIds) throws DOS.DOSURLGenerationFailure {
        final long dosCallTime = System.currentTimeMillis();
        try {
            this.nbDOSCall += 1;
            // The single bucket is wrapped in a singleton map and only that bucket's entry of the
            // result is returned; DosBuffer reads it as a file id to URL map.
            return DOS.generateDOSURLs(this.tenant, DOS_URL_EXPIRATION_MS, Collections.singletonMap(dosBucket, dosFileIds)).get(dosBucket);
        } finally {
            DosBackend.logger.trace("DOS resolution call on {} items last {} ms (bucket {})", dosFileIds.size(), System.currentTimeMillis() - dosCallTime, dosBucket);
        }
    }

    @Override
    public void close() {
        DosBackend.logger.info("DOS, Nb Call: {} ; Found {} items", this.nbDOSCall, this.nbDOSFound);
        this.backend.close();
    }

}
