package app.http;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;

import okhttp3.Headers;

import okio.BufferedSource;

public final class HeadersReader {
    private final BufferedSource source;
    private long bytesLeft;

    static {
        new Companion(null);
    }

    public HeadersReader(BufferedSource bufferedSource) {
        this.source = bufferedSource;
        // A 262,144-byte (256 KiB) budget shared by every line read through this instance.
        this.bytesLeft = 262144;
    }

    /**
     * Reads lines until the first empty one; that blank line is not added to the headers.
     */
    public final Headers readHeaders() throws IOException {
        Headers.Builder builder = new Headers.Builder();
        while (true) {
            String line = readLine();
            // An empty line ends the header block
            if (line.length() == 0) {
                return builder.build();
            }
            builder.add(line);
        }
    }

    public final String readLine() throws IOException {
        String utf8LineStrict = this.source.readUtf8LineStrict(this.bytesLeft);
        // Deducts String.length(), meaning UTF-16 chars of the line without its terminator, not
        // encoded bytes.
        this.bytesLeft -= (long) utf8LineStrict.length();
        return utf8LineStrict;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
