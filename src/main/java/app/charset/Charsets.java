package app.charset;

import content.Encodings;

import java.nio.charset.Charset;

public final class Charsets {
    /**
     * Same instance as Encodings.charset, read once when this class loads.
     */
    public static final Charset charset = Encodings.charset;

    static {
        // Reads the fallback charset; the value itself is not kept
        Charset fallbackCharset = Encodings.fallbackCharset;
    }
}
