package com.zallaren.remote42.remotesupport;

import android.content.Context;

import com.zallaren.exceptionhandler.ExceptionHandlerApplication;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Field codecs shared by the remote-support protocols. A command is 5 ASCII bytes ("SC:GF");
 * numbers travel as zero-padded ASCII decimals of a fixed width.
 */
public final class RemoteProtocol {

    /** The application context the protocol handlers work with; a session start refreshes it. */
    public static Context context = ExceptionHandlerApplication.getAppContext();

    private RemoteProtocol() {
    }

    /** value as exactly digits decimal digits: formatPaddedNumber(5, 1) is "00001". */
    public static String formatPaddedNumber(int digits, long value) {
        String text = Long.toString(value);
        if (value < 0 || text.length() > digits) {
            throw new ProtocolException(value + " does not fit in " + digits + " digits");
        }
        StringBuilder b = new StringBuilder(digits);
        for (int i = text.length(); i < digits; i++) {
            b.append('0');
        }
        return b.append(text).toString();
    }

    /** Reads a digits-wide decimal field. */
    public static int readInteger(int digits, InputStream in) {
        String text = new String(readBytes(digits, in), StandardCharsets.US_ASCII);
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                throw new ProtocolException("Not a number: " + text);
            }
        }
        return Integer.parseInt(text);
    }

    /** Reads exactly count bytes, waiting for them; the end of the stream first is an error. */
    public static byte[] readBytes(int count, InputStream in) {
        byte[] data = new byte[count];
        int done = 0;
        try {
            while (done < count) {
                int n = in.read(data, done, count - done);
                if (n < 0) {
                    throw new ProtocolException("Stream ended");
                }
                done += n;
            }
        } catch (IOException e) {
            throw new ProtocolException(e);
        }
        return data;
    }

    public static void closeStream(Closeable stream) {
        closeQuietly(stream);
    }

    public static void closeConnection(Closeable connection) {
        closeQuietly(connection);
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
            // closing is best effort
        }
    }
}
