// Stand-in for the PLM file service client: not the real product. File URLs valid until a date.
package com.matrixone.fcs.mcs;

public class FileURLDatePolicy extends FileURLPolicy {

    public FileURLDatePolicy(long expiryPosixMs) {
        expiry = expiryPosixMs;
    }
}
