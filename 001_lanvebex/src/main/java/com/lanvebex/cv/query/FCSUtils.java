/*
 * Resolves download URLs for files referenced by search hits. addBop reads a file's physical id,
 * name and format from a hit's metas for a given FileType, wraps them in a BusinessObjectProxy and
 * queues it in buffers of at most 20, recording the caller's hit index in the same order.
 * computeFCSURL then asks the file service for URLs buffer by buffer under a date-based policy and
 * hands each usable result, with its hit index, to a GetFCSURL callback. clear resets the buffers
 * and indexes so the instance can be reused for another set of hits.
 */
package com.lanvebex.cv.query;

import com.lanvebex.cv.CVServletParam;
import com.lanvebex.cv.MatrixServices;
import com.lanvebex.cv.Log;
import com.lanvebex.federated_search.Timer;
import com.lanvebex.misc.CloudViewName;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.Meta;
import com.matrixone.fcs.mcs.FileURL;
import com.matrixone.fcs.mcs.FileURLDatePolicy;
import com.matrixone.fcs.mcs.FileURLPolicy;
import com.matrixone.search.index.impl.IndexingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import matrix.db.BusinessObjectProxy;

public class FCSUtils {

     static final String className = FCSUtils.class.getSimpleName();

     final CVServletParam cvServletParam;

     /**
      * One batch of proxies sent to the file service together; bopList and fileTypeList are
      * parallel, so position i in each, and in url after call, describes the same file.
      */
     private class FCSBuffer implements Callable<String[]> {
        private final ArrayList<BusinessObjectProxy> bopList;
        private final ArrayList<FileType> fileTypeList;
        /**
         * Empty until call runs, so urlSize and getURL report nothing for a buffer that has not
         * been resolved yet.
         */
        private String[] url = {};
        public FCSBuffer() { bopList = new ArrayList<BusinessObjectProxy>(); fileTypeList = new ArrayList<FileType>(); }
        public void add(BusinessObjectProxy bop, FileType type) {bopList.add(bop); fileTypeList.add(type);}
        public int bopSize() { return bopList.size(); }
        public int urlSize() { return url != null ? url.length: 0; }

        public FileType getType(int i) {
            if (i>=0 && i <fileTypeList.size()) {
                return fileTypeList.get(i);
            } else {
                return null;
            }
        }

        public String getURL(int i) {
            if (i >=0 && i< url.length) {
                return url[i];
            }
            return null;
        }

        /**
         * Requests each proxy on its own so that one bad file cannot lose the URLs of the rest of
         * the batch. A slot gets a URL only when the answer holds exactly one non-empty string;
         * otherwise the slot stays null.
         */
        private void callFallback() {
            if (Log.logger.isInfoEnabled()) {
                StringBuilder builder = new StringBuilder();
                for(BusinessObjectProxy bop : bopList) {
                    builder.append(bop.getOID()).append(' ');
                }
                Log.logger.info("[{}][{}] List PhysicalID {}", cvServletParam.id, className, builder.toString());
            }
            Log.logger.info("[{}][{}] Retry to retrieve the files, one by one" , cvServletParam.id,className);
            // Sized to bopList so positions stay aligned with fileTypeList even when some requests
            // fail.
            url = new String[bopList.size()];
            for (int i = 0; i < bopList.size(); ++i) {
                ArrayList<BusinessObjectProxy> list = new ArrayList<BusinessObjectProxy>();
                BusinessObjectProxy bop = bopList.get(i);
                list.add(bop);
                try {
                    String urls[] = FileURL.getFileURLs(cvServletParam.getM1Context(), ((MatrixServices) cvServletParam.services()).getHostURL(), list, mcsPolicy);
                    if (urls == null || urls.length != 1 || urls[0] == null || urls[0].isEmpty()) {
                        url[i] = null;
                    } else {
                        url[i] = urls[0];
                    }
                } catch (Exception ex) {
                    Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS: {}", cvServletParam.id, className, bop.getOID(), ex);
                    url[i] = null;
                }
            }
        }

        /**
         * Tries the whole batch in one request. A thrown error, a null array or a length different
         * from the number of proxies cannot be matched back to positions, so the batch is redone
         * one proxy at a time. Depends on mcsPolicy having been set by computeFileURL beforehand.
         */
        @Override
        public String[] call() {
            boolean fail = false;
            try {
                url = FileURL.getFileURLs(cvServletParam.getM1Context(),
			((MatrixServices) cvServletParam.services()).getHostURL(), bopList, mcsPolicy);
            } catch (Exception ex) {
                Log.logger.info("[{}][{}] FCS error", cvServletParam.id, className, ex);
                fail = true;
            }
            if (fail || url == null || url.length != bopList.size()) {
                Log.logger.info("[{}][{}] Failed to retrieve some urls from the FCS -> fallback mode", cvServletParam.id, className);
                callFallback();
            }
            return url;
        }
    }

    /**
     * Names of the three hit metas (physical id, file name, format) that describe one kind of
     * file; name keeps the type string exactly as given.
     */
    public static final class FileType {
        public final String name;
        public final String physicalid;
        public final String filename;
        public final String sdFormat;

        FileType(String type) {
            assert type != null;
            //hard coded thumbnail file type
            String fileTypeName;
            // The two thumbnail kinds use fixed prefixes. Every other type string is escaped and
            // lower-cased with Locale.ROOT, so the meta names do not depend on the server locale.
            if (SelectFileEnum.THUMBNAIL_2D.toString().equals(type)) {
                fileTypeName = "2dthb";
            } else if (SelectFileEnum.THUMBNAIL_3D.toString().equals(type)) {
                fileTypeName = "3dthb";
            } else {
                fileTypeName = IndexingUtils.escapeFieldName(type).toLowerCase(Locale.ROOT);
            }
            this.name = type;
            this.physicalid = fileTypeName + CloudViewName.FILE_PHYID;
            this.filename = fileTypeName + CloudViewName.FILE_NAME;
            this.sdFormat = fileTypeName + CloudViewName.FILE_FORMAT;
        }
    }

    public static FileType getFCSFileType(String fileType) {
        return new FileType(fileType);
    }

    FileURLPolicy mcsPolicy;
    /**
     * Expiry time for the URL policy: the next two-hour boundary counted from the epoch, plus 15
     * minutes. At 10:37 UTC the remainder is 37 minutes, giving 10:00 + 2h + 15m = 12:15. A URL
     * therefore stays valid for between just over 15 minutes and 2h15m.
     */
    private static long getFCSValidityPosixTimeMS() {
        final long timeMS = System.currentTimeMillis();
        return timeMS - (timeMS % (2 * 3600 * 1000)) + (2 * 3600 * 1000) + (15 * 60 * 1000); //next two-hour boundary plus 15 minutes
    }

    /**
     * Batch size. getURL relies on every buffer except the last holding exactly this many proxies.
     */
    private final int maxSizeBopList = 20;
    private int currentBufferIndex;
    private final List<FCSBuffer> fcsBuffer;

    public FCSUtils(CVServletParam cvServletParam) {
        this.cvServletParam=cvServletParam;
        indexBop = new ArrayList<Integer>();
        fcsBuffer = new ArrayList<FCSBuffer>();
        currentBufferIndex = 0;
        fcsBuffer.add(new FCSBuffer());
    }

    /**
     * Caller's hit index for each queued proxy, in insertion order. Entry i matches overall proxy
     * i, which sits in buffer i/20 at offset i%20.
     */
    private final List<Integer> indexBop;
    /**
     * Returns false and queues nothing when the type is null or when any of the three metas is
     * missing or has no values. Only the first value of each meta is used.
     */
    public boolean addBop(Hit hit, int index, FileType fileType) {
        if (fileType == null) return false;
        Meta metaFileName = hit.getMeta(fileType.filename);
        Meta metaPhysicalID = hit.getMeta(fileType.physicalid);
        Meta metaSDFOrmat = hit.getMeta(fileType.sdFormat);
        if (metaFileName != null && metaPhysicalID != null && metaSDFOrmat != null) {
            List<String> physicalIDs = metaPhysicalID.getStringValues();
            List<String> fileNames = metaFileName.getStringValues();
            List<String> sdFormats = metaSDFOrmat.getStringValues();
            if (physicalIDs == null || physicalIDs.isEmpty() || fileNames == null || fileNames.isEmpty() || sdFormats == null || sdFormats.isEmpty()) {
                return false;
            }

            String physicalId = physicalIDs.get(0);
            String fileName = fileNames.get(0);
            String format = sdFormats.get(0);
            BusinessObjectProxy bop = new BusinessObjectProxy(physicalId, format, fileName, physicalId + '/' + format , false ,false);

            // As soon as the current buffer reaches 20, a fresh buffer is opened, so the last
            // buffer can be empty.
            fcsBuffer.get(currentBufferIndex).add(bop, fileType);
            if (fcsBuffer.get(currentBufferIndex).bopSize() >= maxSizeBopList) {
                currentBufferIndex++;
                fcsBuffer.add(new FCSBuffer());
            }
            indexBop.add(index);
            return true;
        }
        return false;
    }

    public void clear() {
        currentBufferIndex = 0;
        fcsBuffer.clear();
        fcsBuffer.add(new FCSBuffer());
        indexBop.clear();
    }

    /**
     * Does nothing when no proxy was queued. Otherwise it builds one policy shared by all buffers
     * and resolves them in order, timing the whole step.
     */
    private void computeFileURL() {
        if(!indexBop.isEmpty()) {
            try {
                cvServletParam.timer.start(Timer.Event.FCS);
                final long posixTimeMS = getFCSValidityPosixTimeMS();
                mcsPolicy = new FileURLDatePolicy(posixTimeMS);

                    for (FCSBuffer buffer : fcsBuffer) {
                        buffer.call();
                    }
            } finally {
                cvServletParam.timer.stop(Timer.Event.FCS);
            }
        }
    }

    public interface GetFCSURL {
        void process(int indexHit, int indexURL, TypeURL typeURL);
    }

    /**
     * The callback gets the hit index, the proxy's overall position and its type and URL. Entries
     * with no result or no type are skipped. The URL itself can still be null when the fallback
     * could not resolve that file.
     */
    public void computeFCSURL(GetFCSURL processGetFCSURL) {
        cvServletParam.timer.start(Timer.Event.ICON_THUMBNAIL);
        if (!isEmpty()) {
            computeFileURL();
            int i = 0;
            for (int j : getIndexBop()) {
                final TypeURL typeURL = getURL(i);
                if (typeURL != null && typeURL.isValid()) {
                    processGetFCSURL.process(j, i, typeURL);
                }
                ++i;
            }
        }
        cvServletParam.timer.stop(Timer.Event.ICON_THUMBNAIL);
    }

    public static final class TypeURL {
        public final FileType type;
        public final String url;

        public TypeURL(FileType type, String url) {
            this.type = type;
            this.url = url;
        }

        /**
         * Validity checks only the type; url may be null.
         */
        public boolean isValid() {return type != null;}
        public String getTypeName() {return type.name; }
    }

    /**
     * Expects the overall queue position rather than a hit index: position 45 reads buffer 2 at
     * offset 5. Returns null when that buffer holds no URL at that offset.
     */
    public TypeURL getURL(int indexHit) {
        final int idxList = indexHit / maxSizeBopList;
        final int idxIndex = indexHit % maxSizeBopList;
        final FCSBuffer fcsBuff = fcsBuffer.get(idxList);
        if (fcsBuff != null && idxIndex < fcsBuff.urlSize()) {
            final FileType type = fcsBuff.getType(idxIndex);
            return new TypeURL(type, fcsBuff.getURL(idxIndex));
        }
        return null;
    }

    public List<Integer> getIndexBop() {
        return indexBop;
    }

    public boolean isEmpty() {return indexBop.isEmpty();}
}
