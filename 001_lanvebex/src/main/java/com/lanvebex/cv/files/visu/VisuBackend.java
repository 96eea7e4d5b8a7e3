/*
 * Decorator that serves files from a static visualization URL when one can be computed for the
 * hit, and otherwise forwards to a wrapped FileBackend. add either buffers the hit with its new
 * URL, forwards it, or drops it. compute first hands every buffered entry to the callback and then
 * delegates, so the add calls must come before the compute that should report them. The buffer and
 * the counter are instance state shared across these calls.
 */
package com.lanvebex.cv.files.visu;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileBackendFunctor;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.files.FileTypeURL;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.misc.CVServletUtilsForVIsu;
import com.lanvebex.search.Constants;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import matrix.db.Context;

import org.slf4j.Logger;

public class VisuBackend implements FileBackend {

    final static Logger logger = Log.logger(VisuBackend.class);
    /**
     * Hits resolved to a static URL, held until the next compute and emptied there.
     */
    private final List<FileTypeURL> urlInfos;
    private final FileBackend backend;
    private final Context m1Context;
    private int nbURL;

    public VisuBackend(Context m1Context, FileBackend backend) {
        this.m1Context = m1Context;
        this.backend = backend;
        this.nbURL = 0;
        this.urlInfos = new ArrayList<>();
    }

    @Override
    public void metas(Collection<FileType> fileTypes, Consumer<String> addMetas) {
        // These CGR metas are requested on every call, whatever file types are passed in.
        addMetas.accept("cgrwms");
        addMetas.accept(Constants.Meta.CGR_PHYID);
        addMetas.accept(Constants.Meta.CGR_NAME);
        addMetas.accept(Constants.Meta.CGR_FORMAT);
        backend.metas(fileTypes, addMetas);
    }

    @Override
    public void add(Hit hit, FileTypeURL fileTypeURL, Collection<FileType> fileTypes) {
        String fileTypeURL_ = CVServletUtilsForVIsu.computeVisuStaticURLOrReturnNull(m1Context, fileTypeURL.getTypeName(), hit);
        if (null != fileTypeURL_) {
            urlInfos.add(fileTypeURL.withURL(fileTypeURL_));
            nbURL++;
        } else {
            // No static URL was found. Hits whose type matches VISU_SERVICE_PREP are dropped here
            // and reach neither the wrapped backend nor the callback; all others are forwarded
            // unchanged.
            if (!fileTypeURL.matchesWith(SelectFileEnum.VISU_SERVICE_PREP)) {
                backend.add(hit, fileTypeURL, fileTypes);
            }            
        }
    }

    @Override
    public void compute(List<Callable<FileTypeURL[]>> refs, FileBackendFunctor callBack) {
        try {
            for (FileTypeURL fileTypeURL : urlInfos) {
                callBack.process(fileTypeURL.getIndexHit(), fileTypeURL);
            }
        } finally {
            // Cleared in finally so that a failing callback does not leave entries to be reported
            // again on the next compute. In that case the exception propagates and the wrapped
            // backend's compute is not called.
            urlInfos.clear();
        }
        backend.compute(refs, callBack);
    }

    @Override
    public void close() {
        logger.info("Visu, Nb Call: {}", nbURL);
        backend.close();
    }

}
