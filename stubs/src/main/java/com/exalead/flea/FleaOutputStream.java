// Stand-in for the search engine client: not the real product. The binary answer encoding shared by the
// engine stand-in (writer) and the answer readers of com.exalead.search.internal.answer.
package com.exalead.flea;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Writes what {@link FleaInputStream} reads. */
public class FleaOutputStream extends ByteArrayOutputStream {

    public void writeByte(int b) {
        write(b);
    }

    public void writeLong(long v) {
        long raw = (v << 1) ^ (v >> 63);
        while ((raw & ~0x7fL) != 0) {
            write((int) ((raw & 0x7f) | 0x80));
            raw >>>= 7;
        }
        write((int) raw);
    }

    public void writeBool(boolean b) {
        writeLong(b ? 1 : 0);
    }

    public void writeString(String s) {
        if (s == null) {
            writeLong(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeLong(b.length);
        write(b, 0, b.length);
    }

    public void writeStrings(List<String> list) {
        writeLong(list.size());
        for (String s : list) writeString(s);
    }

    public void writeIntarray(int[] a) {
        writeLong(a.length);
        for (int v : a) writeLong(v);
    }
}
