package installshield.jshield.runtime;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * The installer's decompressor: inflates the zlib stream that
 * equals({raw stream, null}) hands it.
 */
public class CompressedInputStream extends FilterInputStream {

    public CompressedInputStream() {
        // in stays null until equals supplies the stream; reading before that fails.
        super(null);
    }

    /** Start inflating args[0]; always answers true. */
    public boolean equals(Object args) {
        in = new InflaterInputStream((InputStream) ((Object[]) args)[0]);
        return true;
    }
}
