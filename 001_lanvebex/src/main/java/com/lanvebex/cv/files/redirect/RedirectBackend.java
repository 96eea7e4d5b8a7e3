/*
 * Decorator over another FileBackend that replaces a file hit's URL with a redirect URL built by
 * the subclass, then forwards every call to the wrapped backend. metas requests the file metas the
 * rewrite needs and then delegates. add reads the filename, physical id and format from the hit,
 * asks getFCSRedirectURL for a URL, and passes on either the rewritten or the untouched
 * FileTypeURL. compute is passed straight through. nbURL counts rewrites and is logged once by
 * close, which then closes the wrapped backend.
 */
package com.lanvebex.cv.files.redirect;

import com.lanvebex.cv.Log;
import com.lanvebex.cv.files.FileBackend;
import com.lanvebex.cv.files.FileBackendFunctor;
import com.lanvebex.cv.files.FileType;
import com.lanvebex.cv.files.FileTypeURL;
import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.federated_search.utils.StringUtils;
import com.lanvebex.misc.CloudViewName;
import com.lanvebex.misc.CloudViewUtils;
import com.lanvebex.search.Constants;
import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.slf4j.Logger;

public abstract class RedirectBackend implements FileBackend {

    static final Logger logger = Log.logger(RedirectBackend.class);

    /**
     * Wrapped backend. metas, add, compute and close all end by delegating to it, so a hit reaches
     * it whether or not its URL was rewritten.
     */
    protected final FileBackend backend;

    /**
     * Number of hits whose URL was replaced in add. It is only ever incremented, never reset, and
     * close reports it.
     */
    private int nbURL;

    protected RedirectBackend(FileBackend fileBackend) {
        this.backend = fileBackend;
        this.nbURL = 0;
    }

    protected String extractFilename(Hit hit, FileTypeURL fileTypeURL) {
        return CloudViewUtils.getMeta(hit, fileTypeURL.getType().getCVFile(CloudViewName.FILE_NAME));
    }

    protected String extractPhysicalId(Hit hit, FileTypeURL fileTypeURL) {
        return CloudViewUtils.getMeta(hit, fileTypeURL.getType().getCVFile(CloudViewName.FILE_PHYID));
    }

    protected String extractSdFormat(Hit hit, FileTypeURL fileTypeURL) {
        return CloudViewUtils.getMeta(hit, fileTypeURL.getType().getCVFile(CloudViewName.FILE_FORMAT));
    }

    @Override
    public void metas(Collection<FileType> fileTypes, Consumer<String> addMetas) {
        for (FileType type : fileTypes) {
            // Types matching this select mode request both the CGR and the 3D thumbnail meta sets
            // instead of the type's own three file metas. Metas repeated across several types are
            // passed to the consumer again, not filtered here.
            if (type.matchesWith(SelectFileEnum.NAVREP_IF_UPTODATE_ELSE_CGR)) {
                addMetas.accept("cgrwms");
                addMetas.accept(Constants.Meta.CGR_PHYID);
                addMetas.accept(Constants.Meta.CGR_NAME);
                addMetas.accept(Constants.Meta.CGR_FORMAT);
                addMetas.accept("3dthbwms");
                addMetas.accept(Constants.Meta.THREED_THB_PHYID);
                addMetas.accept(Constants.Meta.THREED_THB_NAME);
                addMetas.accept(Constants.Meta.THREED_THB_FORMAT);
            } else {
                addMetas.accept(type.getCVFile(CloudViewName.FILE_PHYID));
                addMetas.accept(type.getCVFile(CloudViewName.FILE_NAME));
                addMetas.accept(type.getCVFile(CloudViewName.FILE_FORMAT));
            }
        }
        backend.metas(fileTypes, addMetas);
    }

    @Override
    public void add(Hit hit, FileTypeURL fileTypeURL, Collection<FileType> fileTypes) {

        // A null hit or fileTypeURL skips the rewrite, but the call still reaches the wrapped
        // backend below.
        if (null != fileTypeURL && null != hit) {
            FileType.handleSpecificFallbackCase(fileTypeURL,hit,fileTypes);
            String filename = null;
            String physicalId = null;
            String sdFormat = null;
            String url = null;
            // The assignments inside the condition run in order and stop at the first blank value,
            // so getFCSRedirectURL is only called once filename, physical id and format are all
            // non-blank. For example, a blank format leaves url null and keeps the original URL.
            if ((!(StringUtils.isNullOrBlank(filename = extractFilename(hit, fileTypeURL)))
                    && !(StringUtils.isNullOrBlank(physicalId = extractPhysicalId(hit, fileTypeURL)))
                    && !(StringUtils.isNullOrBlank(sdFormat = extractSdFormat(hit, fileTypeURL)))
                    && !(StringUtils
                            .isNullOrBlank((url = this.getFCSRedirectURL(physicalId, sdFormat, filename)))))) {

                nbURL++;
                fileTypeURL = fileTypeURL.withURL(url);
            }
        }
        backend.add(hit, fileTypeURL, fileTypes);
    }

    /**
     * Builds the redirect URL from the three hit metas. A null or blank result leaves the hit's
     * URL unchanged and is not counted.
     */
    protected abstract String getFCSRedirectURL(String physicalId, String sdFormat, String filename);

    @Override
    public void compute(List<Callable<FileTypeURL[]>> refs, FileBackendFunctor callBack) {
        backend.compute(refs, callBack);
    }

    @Override
    public void close() {
        logger.info("FCS Redirect, Nb Call: {}", nbURL);
        backend.close();
    }

}
