// Stand-in for the PLM file service client: not the real product. Direct file URLs on the base URL
// of the setting stubs.files.url.
package com.matrixone.fcs.mcs;

import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;

import stubs.plm.FileUrls;
import stubs.plm.PlmWorld;

public final class FileURL {

    private FileURL() {
    }

    /**
     * One URL per file, in order: BASE/file/OID/FORMAT/FILENAME[?expires=MS]. Fails when an object
     * is not in the sample world or the context's user may not read it.
     */
    public static String[] getFileURLs(Context context, String hostUrl, ArrayList<BusinessObjectProxy> files,
            FileURLPolicy policy) throws MatrixException {
        context.checkOpen();
        String[] out = new String[files.size()];
        for (int i = 0; i < out.length; i++) {
            BusinessObjectProxy f = files.get(i);
            if (!PlmWorld.readable(context, f.getOID())) {
                throw new MatrixException("No read access to object " + f.getOID());
            }
            out[i] = FileUrls.url("file", f.getOID(), f.getFormat(), f.getFileName())
                    + (policy != null && policy.expiry > 0 ? "?expires=" + policy.expiry : "");
        }
        return out;
    }
}
