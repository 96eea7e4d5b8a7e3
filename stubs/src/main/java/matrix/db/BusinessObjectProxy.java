// Stand-in for the PLM file service client: not the real product. One file of an object to get a
// URL for.
package matrix.db;

public class BusinessObjectProxy {
    private final String oid, format, fileName, fileId;

    public BusinessObjectProxy(String oid, String format, String fileName, String fileId, boolean lock, boolean checkin) {
        this.oid = oid;
        this.format = format;
        this.fileName = fileName;
        this.fileId = fileId;
    }

    public String getOID() {
        return oid;
    }

    public String getFormat() {
        return format;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileId() {
        return fileId;
    }
}
