package com.zallaren.websocket;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.WebSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An established WebSocket (AndroidAsync) as a byte connection: the messages the server sends,
 * text or binary, are read from {@link #getInputStream()} as one stream; what is written to
 * {@link #getOutputStream()} goes out as one text message at each flush. The stream ends once the
 * socket is closed and what came before has been read.
 */
public class Connection extends com.zallaren.net.Connection {

    public final WebSocket webSocket;

    /** The socket was open when this connection was made. */
    public final boolean established;

    private volatile boolean closed;

    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

    private final InputStream inputStream = new InputStream() {
        private byte[] current = new byte[0];
        private int position;

        /** Waits for the next message; false once the socket is closed and all has been read. */
        private boolean fill() {
            try {
                while (position >= current.length) {
                    byte[] next = received.poll(100, TimeUnit.MILLISECONDS);
                    if (next != null) {
                        current = next;
                        position = 0;
                    } else if (closed || !webSocket.isOpen()) {
                        return false;
                    }
                }
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override
        public int read() {
            return fill() ? current[position++] & 0xff : -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            if (length == 0) {
                return 0;
            }
            if (!fill()) {
                return -1;
            }
            int count = Math.min(length, current.length - position);
            System.arraycopy(current, position, buffer, offset, count);
            position += count;
            return count;
        }

        /** As a closed socket's stream, fails once the socket is closed and all has been read. */
        @Override
        public int available() throws IOException {
            int count = current.length - position;
            for (byte[] message : received) {
                count += message.length;
            }
            if (count == 0 && (closed || !webSocket.isOpen())) {
                throw new IOException("Connection closed");
            }
            return count;
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            pending.write(b);
        }

        @Override
        public synchronized void write(byte[] data, int offset, int length) {
            pending.write(data, offset, length);
        }

        @Override
        public synchronized void flush() {
            if (pending.size() > 0) {
                webSocket.send(new String(pending.toByteArray(), StandardCharsets.UTF_8));
                pending.reset();
            }
        }
    };

    public Connection(final WebSocket webSocket) {
        this.webSocket = webSocket;
        this.established = webSocket.isOpen();
        // Closing only the transport (a restart) leaves the connection open for a new attempt.
        this.socket = new java.io.Closeable() {
            @Override
            public void close() {
                webSocket.close();
            }
        };
        webSocket.setStringCallback(new WebSocket.StringCallback() {
            @Override
            public void onStringAvailable(String text) {
                received.add(text.getBytes(StandardCharsets.UTF_8));
            }
        });
        webSocket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList data) {
                received.add(data.getAllByteArray());
            }
        });
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /** True once this side has closed the connection. */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        webSocket.close();
    }
}
