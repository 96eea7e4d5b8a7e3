package com.lanvebex.cv.files;

import com.lanvebex.federated_search.utils.SelectFileEnum;
import com.lanvebex.federated_search.utils.StringUtils;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Associates a file type of a hit with its resolved URL.
 */
public class FileTypeURL {

    /**
     * Pool of reusable instances, holding at most 100000 free ones.
     */
    private final static ArrayBlockingQueue<FileTypeURL> cache = new ArrayBlockingQueue<>(100000);

    /**
     * static constructor
     * 
     * @param did      id of file's hit
     * @param indexHit index of file's hit ( cached system without metadatamapping
     *                 need this index, not the did )
     * @param type     type of file
     * @return an instance for current (indexHit, type) tuple
     */
    static FileTypeURL build(final long did, final int indexHit, FileType type) {
        // Every field is reset below, so a pooled instance carries nothing from its previous use.
        FileTypeURL ftu = cache.poll();
        if (ftu == null) {
            ftu = new FileTypeURL(did, indexHit, type);
        }
        ftu.did = did;
        ftu.type = type;
        ftu.indexHit = indexHit;
        ftu.url = null;
        ftu.free = false;
        return ftu;
    }

    /**
     * after this call, FileTypeURL instance won't be used anymore and will be
     * considered as free, it can be reuse
     */
    public final void release() {
        // The free flag keeps a double release from putting one instance in the pool twice.
        if (!free) {
            free = true;
            cache.offer(this); // if the cache is full, offer returns false and the instance is dropped
        }
    }

    @Override
    public final FileTypeURL clone() {
        // Copies hit and type only; the copy has no URL.
        return build(this.did,this.indexHit,this.type) ;
    }

    /**
     * Volatile so a release made on one thread is seen by others.
     */
    private volatile boolean free = false;

    /** id of file's hit */
    private long did;
    /**
     * index of file's hit ( cached system without metadatamapping need this index,
     * not the did )
     */
    private int indexHit;
    /** type of file */
    private FileType type;
    /** resolved URL */
    private String url;

    // package-private; use build to reuse cached instances
    FileTypeURL(long did, int indexHit, FileType type) {
        this.did = did;
        this.indexHit = indexHit;
        this.type = type;
    }

    /**
     * For a type named "x" at index 2 with did 42 the key is "x@2@42"; type must be non-null.
     */
    public final String getKey() {
        return type.name + "@" + this.indexHit + "@" + this.did;
    }

    public final long getDID() {
        return did;
    }

    public final int getIndexHit() {
        return indexHit;
    }

    /**
     * @return return if this instance has a valid file type
     */
    public boolean isValid() {
        // Check this before getKey or getTypeName, which dereference type.
        return type != null;
    }

    public final boolean matchesWith(SelectFileEnum sfe) {
        return this.type.matchesWith(sfe);
    }

    public final FileType getType() {
        return type;
    }

    public final void setType(FileType ft) {
        // Accepts null, which makes the instance invalid.
        this.type = ft;
    }

    public final String getTypeName() {
        return type.name;
    }

    public final boolean hasURL() {
        // Only withURL sets the URL, and it rejects blanks, so a true result means a non-blank
        // URL.
        return !StringUtils.isNullOrEmpty(url);
    }

    public final String getURL() {
        return this.url;
    }

    public final FileTypeURL withURL(String url) {
        // A null or blank url leaves any previous URL unchanged.
        if (!StringUtils.isNullOrBlank(url)) {
            this.url = url;
        }
        return this;
    }

}
