/*
 * Decodes single hex digits, exposes a lowercase hex char table, copies a ByteString slice into an
 * okio Buffer, and maps a code point index in UTF-8 bytes to a UTF-16 char index. The index
 * mapping walks the bytes once, decoding and validating each sequence as it goes. The two private
 * workers are reached only through their public wrappers.
 */
package app.utf8;

import kotlin.Unit;

import okio.Buffer;
import okio.ByteString;

public final class HexCodec {
   /**
    * Digits sit at their own value, so HEX_CHARS[v] is the lowercase digit for v in 0–15.
    */
   private static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

   public static final int codePointIndexToCharIndex(byte[] bytes, int codePointIndex) {
      return computeCharIndex(bytes, codePointIndex);
   }

   public static final int decodeHexDigit(char digit) {
      return hexDigitValue(digit);
   }

   // Counts UTF-16 units before the given code point index; -1 on malformed UTF-8 or control characters.
   private static final int computeCharIndex(byte[] bytes, int charIndex) {
      // Returns the count once the code point index reaches charIndex, or the total if the bytes
      // run out first. E.g. the bytes of "aé" with charIndex 1 give 1, and with charIndex 2 give
      // 2. An empty array gives 0.
      int byteIndex = 0;
      int length = bytes.length;
      int utf8CharIndex = 0;
      int utf16CodeUnitCount = 0;

      while(true) {
         if (byteIndex < length) {
            byte b0 = bytes[byteIndex];
            if (b0 >= 0) {
               int currentUtf8CharIndex = utf8CharIndex;
               utf8CharIndex++;
               if (currentUtf8CharIndex == charIndex) {
                  return utf16CodeUnitCount;
               }

               // An ASCII control byte other than LF or CR before the target gives -1. The target
               // check runs first, so a tab at the target itself still returns the count.
               if (b0 != 10 && b0 != 13 && (0 <= b0 && b0 < 32 || 127 <= b0 && b0 < 160) || b0 == '\ufffd') {
                  return -1;
               }

               ++utf16CodeUnitCount;
               byteIndex++;
               if (b0 >= 65536) {
                  ++utf16CodeUnitCount;
               }

               // Consumes a run of ASCII bytes with the same checks without going back through the
               // multi-byte dispatch.
               while(byteIndex < length && bytes[byteIndex] >= 0) {
                  b0 = bytes[byteIndex++];
                  currentUtf8CharIndex = utf8CharIndex;
                  ++utf8CharIndex;
                  if (currentUtf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  if (b0 != 10 && b0 != 13 && (0 <= b0 && b0 < 32 || 127 <= b0 && b0 < 160) || b0 == '\ufffd') {
                     return -1;
                  }

                  ++utf16CodeUnitCount;
                  if (b0 >= 65536) {
                     ++utf16CodeUnitCount;
                  }
               }
               continue;
            }

            // Arithmetic shift on the signed byte picks the sequence length. Lead bits 110 give -2
            // after >> 5 (e.g. 0xC3 = -61), 1110 give -2 after >> 4, and 11110 give -2 after >> 3.
            if (b0 >> 5 == -2) {
               // In every malformed case, a sequence that starts exactly at the target index still
               // returns the count; only sequences before the target can produce -1.
               if (length <= byteIndex + 1) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               byte b1 = bytes[byteIndex];
               byte b2 = bytes[byteIndex + 1];
               if ((b2 & 192) != 128) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               // Combines the lead and continuation bytes into the code point; e.g. 0xC3 0xA9
               // yields 0xE9.
               int codePoint = b2 ^ 3968 ^ b1 << 6;
               // Two-byte values below 128 are overlong encodings and count as malformed.
               if (codePoint < 128) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               if (utf8CharIndex == charIndex) {
                  return utf16CodeUnitCount;
               }

               ++utf8CharIndex;
               // Decoded code points face the same control-character and U+FFFD test as ASCII
               // bytes; e.g. 0xC2 0x85 decodes to U+0085 and gives -1.
               if (codePoint != 10 && codePoint != 13 && (0 > codePoint || codePoint >= 32) && (127 > codePoint || codePoint >= 160) && codePoint != '\ufffd') {
                  ++utf16CodeUnitCount;
                  if (codePoint >= 65536) {
                     ++utf16CodeUnitCount;
                  }

                  Unit unit = Unit.INSTANCE;
                  byteIndex += 2;
                  continue;
               }

               return -1;
            }

            int codePoint;
            if (b0 >> 4 == -2) {
               if (length <= byteIndex + 2) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               byte b1 = bytes[byteIndex];
               byte b2 = bytes[byteIndex + 1];
               if ((b2 & 192) != 128) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               byte b3 = bytes[byteIndex + 2];
               if ((b3 & 192) != 128) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               codePoint = b3 ^ -123008 ^ b2 << 6 ^ b1 << 12;
               // Three-byte values below 2048 are overlong, and 55296–57343 (U+D800–U+DFFF) are
               // surrogates; both count as malformed.
               if (codePoint < 2048) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               if (55296 <= codePoint && codePoint < 57344) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               if (utf8CharIndex == charIndex) {
                  return utf16CodeUnitCount;
               }

               ++utf8CharIndex;
               if (codePoint != 10 && codePoint != 13 && (0 > codePoint || codePoint >= 32) && (127 > codePoint || codePoint >= 160) && codePoint != '\ufffd') {
                  ++utf16CodeUnitCount;
                  if (codePoint >= 65536) {
                     ++utf16CodeUnitCount;
                  }

                  Unit unit = Unit.INSTANCE;
                  byteIndex += 3;
                  continue;
               }

               return -1;
            }

            if (b0 >> 3 == -2) {
               if (length <= byteIndex + 3) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               byte b1 = bytes[byteIndex];
               byte b2 = bytes[byteIndex + 1];
               if ((b2 & 192) != 128) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               byte b3 = bytes[byteIndex + 2];
               if ((b3 & 192) != 128) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               byte b4 = bytes[byteIndex + 3];
               if ((b4 & 192) != 128) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               codePoint = b4 ^ 3678080 ^ b3 << 6 ^ b2 << 12 ^ b1 << 18;
               // Values above U+10FFFF, or below U+10000 (overlong), are rejected. Valid ones add
               // two UTF-16 units, one surrogate pair.
               if (codePoint > 1114111) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               if (55296 <= codePoint && codePoint < 57344) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               if (codePoint < 65536) {
                  if (utf8CharIndex == charIndex) {
                     return utf16CodeUnitCount;
                  }

                  return -1;
               }

               if (utf8CharIndex == charIndex) {
                  return utf16CodeUnitCount;
               }

               ++utf8CharIndex;
               if (codePoint != 10 && codePoint != 13 && (0 > codePoint || codePoint >= 32) && (127 > codePoint || codePoint >= 160) && codePoint != '\ufffd') {
                  ++utf16CodeUnitCount;
                  if (codePoint >= 65536) {
                     ++utf16CodeUnitCount;
                  }

                  Unit unit = Unit.INSTANCE;
                  byteIndex += 4;
                  continue;
               }

               return -1;
            }

            // A stray continuation byte, or a lead byte of the 11111 form, ends the walk with -1
            // unless it sits at the target.
            if (utf8CharIndex == charIndex) {
               return utf16CodeUnitCount;
            }

            return -1;
         }

         // charIndex lies past the last code point, so the full UTF-16 length is returned.
         return utf16CodeUnitCount;
      }
   }

   /**
    * endIndex is exclusive; e.g. 2 and 5 write the three bytes at 2, 3 and 4.
    */
   public static final void writeRange(ByteString byteString, Buffer buffer, int beginIndex, int endIndex) {
      buffer.write(byteString.toByteArray(), beginIndex, endIndex - beginIndex);
   }

   /**
    * Accepts 0–9, a–f and A–F; e.g. 'c' gives 99 − 97 + 10 = 12. Any other char throws
    * IllegalArgumentException.
    */
   private static final int hexDigitValue(char digit) {
      int value;
      if ('0' <= digit && digit < ':') {
         value = digit - 48;
      } else if ('a' <= digit && digit < 'g') {
         value = digit - 97 + 10;
      } else {
         if ('A' > digit || digit >= 'G') {
            String message = "Unexpected hex digit: " + digit;
            throw new IllegalArgumentException(message.toString());
         }

         value = digit - 65 + 10;
      }

      return value;
   }

   /**
    * Returns the shared array itself, not a copy.
    */
   public static final char[] getHexChars() {
      return HEX_CHARS;
   }
}
