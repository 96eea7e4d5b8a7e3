// Stand-in for the maker's derived-object library: not the real product. Only what the code calls.
package com.lanvebex.derived_object;

/** Where the stream to convert comes from. */
public abstract class StreamInfos {

    /** The representation's own stream, in the given format. */
    public static class Implicit extends StreamInfos {
        public final ProcessingSpec.ConversionInputFormat format;

        public Implicit(ProcessingSpec.ConversionInputFormat format) {
            this.format = format;
        }
    }
}
