package com.zallaren.net;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte connection to a server: the stream its commands arrive on, the stream the
 * answers go out on, and the transport underneath ({@link #socket}), which a restart closes alone.
 */
public abstract class Connection implements Closeable {

    /** The transport under the streams. */
    public Closeable socket;

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    /** Ends the connection: both streams and the transport. */
    @Override
    public abstract void close();
}
