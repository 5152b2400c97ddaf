/*
 * Helpers for the app.buffer types: binding a cursor to a buffer, a shared hex-digit byte table,
 * and reading one line ending in LF or CRLF.
 */
package app.utf8;

import app.buffer.Buffer2;
import app.buffer.CursorFactory;
import app.buffer.Utf8CodecKt;

public final class BufferUtils {
   private static final byte[] HEX_DIGITS = Utf8CodecKt.toUtf8Bytes("0123456789abcdef");

   /**
    * Throws IllegalStateException if the resolved cursor already has a buffer; otherwise binds it
    * in read-write mode.
    */
   public static final Buffer2.BufferCursor attachCursor(Buffer2 buffer, Buffer2.BufferCursor unsafeCursor) {
      Buffer2.BufferCursor cursor = CursorFactory.resolveDefault(unsafeCursor);
      boolean detached = cursor.buffer == null;
      if (!detached) {
         String message = "already attached to a buffer".toString();
         throw new IllegalStateException(message);
      } else {
         cursor.buffer = buffer;
         cursor.readWrite = true;
         return cursor;
      }
   }

   public static final byte[] getHexDigits() {
      return HEX_DIGITS;
   }

   // Reads up to the newline position, also dropping a preceding '\r'.
   public static final String readLineWithCrlf(Buffer2 buffer, long newline) {
      String line;
      // For "ab\r\n" and newline 3, byte 2 is 13, so "ab" is read and 2 bytes are skipped. A
      // newline of 0 skips the lookback and yields an empty line.
      if (newline > 0L && buffer.getByte(newline - 1L) == 13) {
         line = buffer.readUtf8(newline - 1L);
         buffer.skip(2L);
      } else {
         line = buffer.readUtf8(newline);
         buffer.skip(1L);
      }

      return line;
   }
}
