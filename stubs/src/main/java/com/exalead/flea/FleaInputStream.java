// Stand-in for the search engine client: not the real product. The binary answer encoding shared by the
// engine stand-in (writer) and the answer readers of com.exalead.search.internal.answer.
package com.exalead.flea;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the encoding: continuation bytes are single bytes, numbers are zigzag varints, strings a
 * varint byte length (-1 for null) then UTF-8 bytes, int arrays a varint count then the numbers.
 */
public class FleaInputStream {
    private final DataInputStream in;

    public FleaInputStream(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** One byte, -1 at the end of the stream. */
    public int read() throws IOException {
        return in.read();
    }

    /** The tag before a field; for a path it tells whether the path is uncertain (1) or not (0). */
    public int readCodedTag() throws IOException {
        return (int) readLong();
    }

    public int[] readIntarrayField() throws IOException {
        int[] a = new int[readInt()];
        for (int i = 0; i < a.length; i++) a[i] = readInt();
        return a;
    }

    public long readLong() throws IOException {
        long raw = 0;
        int shift = 0;
        while (true) {
            int b = in.read();
            if (b < 0) throw new EOFException("truncated answer");
            raw |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        return (raw >>> 1) ^ -(raw & 1);
    }

    public int readInt() throws IOException {
        return (int) readLong();
    }

    public boolean readBool() throws IOException {
        return readLong() != 0;
    }

    public String readString() throws IOException {
        int n = readInt();
        if (n < 0) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public List<String> readStrings() throws IOException {
        int n = readInt();
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(readString());
        return out;
    }

    public void close() throws IOException {
        in.close();
    }
}
