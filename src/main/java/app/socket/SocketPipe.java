package app.socket;


import app.util.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import okhttp3.WebSocket;

import okio.ByteString;

/**
 * Bridges a byte stream and a WebSocket. Bytes written to getOutputStream() are sent as binary
 * frames, and getInputStream() reads whatever is written to externalWriter.
 */
public class SocketPipe {
    public PipedOutputStream externalWriter;
    private volatile PipedOutputStream pipeWriter;
    private volatile PipedInputStream inputStream;
    private PipedInputStream pipeReader;
    public final WebSocket listener;
    private boolean closing = false;
    public boolean stopped = true;

    public SocketPipe(final WebSocket listener) {
        this.listener = listener;

        // Owns pipeReader and the send loop. It ends when the pipe reports end of stream, which
        // close() causes by closing pipeWriter.
        Thread readerThread = new Thread() {
            @Override
            public void run() {
                PipedOutputStream writer = new PipedOutputStream();

                try {
                    pipeReader = new PipedInputStream(writer);
                } catch (IOException e) {
                    FileLogger.logError(e);
                }
                pipeWriter = writer; // seen by the constructor only once connected

                // Caps one frame at 1,048,576 bytes; anything beyond that stays in the pipe for
                // the next frame.
                byte[] buffer = new byte[1024 * 1024]; // 1MB buffer

                try {
                    while (true) {
                        int len = pipeReader.read(buffer);
                        if (len == -1) {
                            return;
                        }

                        // Let more data arrive, then drain it into the same frame
                        Thread.sleep(8);

                        // Appends while bytes are waiting and room remains. Each read is bounded
                        // by both, so len never exceeds buffer.length.
                        while (true) {
                            int avl = pipeReader.available();
                            if (avl > 0 && len < buffer.length) {
                                len += pipeReader.read(buffer, len, Math.min(avl, buffer.length - len));
                                logging.FileLogger.log("SOCKET_S", 0, len);

                                // A short pause before rechecking lets a steady writer keep
                                // extending the same frame until the buffer fills.
                                Thread.sleep(7);
                            } else {
                                break;
                            }
                        }

                        ByteString byteString = ByteString.of(
                                buffer,
                                0,
                                len
                        );

                        listener.send(byteString);
                    }
                } catch (Exception e) {
                    // Any failure stops the pipe and closes the socket with code 3000. Only the
                    // Exception branch restores the interrupt flag.
                    stopped = true;
                    if(listener != null){
                        listener.close(3000, null);
                    }
                    Thread.currentThread().interrupt();
                } catch (Throwable e) {
                    stopped = true;
                    if(listener != null){
                        listener.close(3000, null);
                    }
                }
            }
        };

        readerThread.start();

        new Thread() {
            @Override
            public void run() {
                externalWriter = new PipedOutputStream();

                try {
                    inputStream = new PipedInputStream(externalWriter);
                } catch (IOException e) {
                    FileLogger.logError(e);
                }

                try {
                    // Keeps this thread alive for as long as the reader thread runs.
                    readerThread.join();
                } catch (Exception e) {
                    FileLogger.logError(e);
                }
            }
        }.start();

        try {
            // Holds the constructor until both threads have built their pipes, polling every 42
            // ms. If interrupted, it returns with whatever pipes exist so far.
            while (inputStream == null || pipeWriter == null) {
                Thread.sleep(42);
            }
        } catch (InterruptedException e) {
            FileLogger.logError(e);
        }
    }

    public void close() {
        // Closing pipeWriter lets the reader thread drain what is left, then see end of stream and
        // exit.
        closing = true;
        try {
            if(listener != null){
                listener.close(3000, null);
            }
            if (inputStream != null) {
                inputStream.close();
            }
            pipeWriter.close();
        } catch (Exception e) {
            FileLogger.logError(e);
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return pipeWriter;
    }

    public boolean isClosing() {
        return closing;
    }

    /** True once close() was called or the pipe stopped on a failure. */
    public boolean isClosed() {
        return closing || stopped;
    }
}
