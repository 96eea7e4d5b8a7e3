/*
 * Contract for registering file requests per search hit, resolving them to URLs, and handing the
 * results to a functor. close is narrowed to throw no checked exception.
 */
package com.lanvebex.cv.files;

import com.exalead.searchapi.xmlv10.client.Hit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

public interface FileBackend extends AutoCloseable {

    public void metas(Collection<FileType> files, Consumer<String> addMetaIfRequested);

    public void add(Hit h, FileTypeURL ftu, Collection<FileType> files);

    /**
     * Builds one FileTypeURL per requested type for hit number i and registers each through the
     * three-argument add.
     */
    default void add(Hit h, int i, Collection<FileType> files) {
        for (FileType ft : files) {
            add(h, FileTypeURL.build(h.getDid(), i, ft), files);
        }
    }

    public void compute(List<Callable<FileTypeURL[]>> getUrl, FileBackendFunctor functor);

    default public void compute(FileBackendFunctor functor) {
        compute(new ArrayList<>(), functor);
    }

    @Override
    public void close();

}
