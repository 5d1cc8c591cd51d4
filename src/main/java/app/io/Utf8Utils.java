/*
 * Helpers over okio types: converting a code point index in UTF-8 bytes to the matching UTF-16
 * char index, parsing a hex digit, writing part of a ByteString's data into a Buffer, and a
 * lowercase hex digit table. The conversion decodes one sequence at a time, counting code points
 * and adding 1 char per code point below U+10000 and 2 above, and returns the char index once the
 * count reaches the target. Before the target, a control character other than newline or carriage
 * return, U+FFFD, or malformed input returns -1; malformed input at the target still returns its
 * index.
 */
package app.io;

import okio.Buffer;
import okio.ByteString;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

public abstract class Utf8Utils {
    private static final char[] HEX_DIGITS;
    private static final int codePointIndexToCharIndexImpl(byte[] bytes, int codePointIndex) {
        int length = bytes.length;
        int index = 0;
        int charIndex = 0;
        int codePointCount = 0;

        while (index < length) {
            byte b0 = bytes[index];
            // A non-negative signed byte is ASCII (0..127); a negative one is a lead or
            // continuation byte.
            if (b0 >= 0) {
                // Single-byte code points are consumed as a run.
                int nextCount = codePointCount + 1;
                // The target check comes before validation, so a target sitting on a control
                // character still gets its index.
                if (codePointCount == codePointIndex) {
                    return charIndex;
                }
                if (b0 != 10 && b0 != 13 && ((0 <= b0 && b0 < 32) || (127 <= b0 && b0 < 160)) || b0 == 65533) {
                    return -1;
                }
                charIndex += b0 < 65536 ? 1 : 2;
                index++;
                while (true) {
                    codePointCount = nextCount;
                    if (index >= length) {
                        break;
                    }
                    byte b = bytes[index];
                    // A negative byte ends the ASCII run and is decoded by the outer loop's
                    // multi-byte branches.
                    if (b < 0) {
                        break;
                    }
                    index++;
                    nextCount = codePointCount + 1;
                    if (codePointCount == codePointIndex) {
                        return charIndex;
                    }
                    if (b != 10 && b != 13 && ((0 <= b && b < 32) || (127 <= b && b < 160)) || b == 65533) {
                        return -1;
                    }
                    charIndex += b < 65536 ? 1 : 2;
                }
                continue;
            }

            int nextCount;
            // Arithmetic shift of the signed byte: -2 here means the top bits are 110, a two-byte
            // lead such as 0xC3.
            if (b0 >> 5 == -2) {
                int end = index + 1;
                if (length <= end) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                byte b1 = bytes[end];
                // A continuation byte must have the form 10xxxxxx; anything else is malformed.
                if ((b1 & 192) != 128) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                // The XOR combines both bytes into the code point; for C3 A9 it yields 0xE9.
                int c = b1 ^ 3968 ^ b0 << 6;
                // Values below 0x80 are overlong two-byte encodings and count as malformed.
                if (c < 128) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                nextCount = codePointCount + 1;
                if (codePointCount == codePointIndex) {
                    return charIndex;
                }
                if (c != 10 && c != 13 && ((0 <= c && c < 32) || (127 <= c && c < 160)) || c == 65533) {
                    return -1;
                }
                charIndex += c < 65536 ? 1 : 2;
                Unit unit = Unit.INSTANCE;
                index += 2;
            } else if (b0 >> 4 == -2) {
                int end = index + 2;
                if (length <= end) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                byte b1 = bytes[index + 1];
                if ((b1 & 192) != 128) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                byte b2 = bytes[end];
                if ((b2 & 192) != 128) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                // The same combination for three bytes; E2 82 AC yields 0x20AC.
                int c = b2 ^ -123008 ^ b1 << 6 ^ b0 << 12;
                // Below 0x800 is overlong, and 0xD800 up to 0xDFFF are surrogate values, which
                // UTF-8 must not encode.
                if (c < 2048) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                if (55296 <= c && c < 57344) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                nextCount = codePointCount + 1;
                if (codePointCount == codePointIndex) {
                    return charIndex;
                }
                if (c != 10 && c != 13 && ((0 <= c && c < 32) || (127 <= c && c < 160)) || c == 65533) {
                    return -1;
                }
                charIndex += c < 65536 ? 1 : 2;
                Unit unit = Unit.INSTANCE;
                index += 3;
            } else {
                // Anything not of the form 11110xxx here is a stray continuation byte or an
                // invalid lead.
                if (b0 >> 3 != -2) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                int end = index + 3;
                if (length <= end) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                byte b1 = bytes[index + 1];
                if ((b1 & 192) != 128) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                byte b2 = bytes[index + 2];
                if ((b2 & 192) != 128) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                byte b3 = bytes[end];
                if ((b3 & 192) != 128) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                int c = b3 ^ 3678080 ^ b2 << 6 ^ b1 << 12 ^ b0 << 18;
                // A four-byte value must lie in 0x10000 up to 0x10FFFF and outside the surrogate
                // range to count.
                if (c > 1114111) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                if (55296 <= c && c < 57344) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                if (c < 65536) {
                    return codePointCount == codePointIndex ? charIndex : -1;
                }
                nextCount = codePointCount + 1;
                if (codePointCount == codePointIndex) {
                    return charIndex;
                }
                if (c != 10 && c != 13 && ((0 <= c && c < 32) || (127 <= c && c < 160)) || c == 65533) {
                    return -1;
                }
                // Code points at or above 0x10000 take a surrogate pair, so two chars.
                charIndex += c < 65536 ? 1 : 2;
                Unit unit = Unit.INSTANCE;
                index += 4;
            }
            codePointCount = nextCount;
        }
        // Running off the end without reaching the target returns the char length of the whole
        // input, e.g. 3 for "abc" with index 5.
        return charIndex;
    }

    private static final int parseHexDigit(char c) {
        // ':', 'g' and 'G' follow '9', 'f' and 'F', so these are half-open ranges; 'c' gives 12.
        if ('0' <= c && c < ':') {
            return c - 48;
        }
        if ('a' <= c && c < 'g') {
            return c - 97 + 10;
        }
        if ('A' <= c && c < 'G') {
            return c - 65 + 10;
        }
        throw new IllegalArgumentException("Unexpected hex digit: " + c);
    }

    public static final void writeTo(ByteString byteString, Buffer buffer, int pos, int byteCount) {
        Intrinsics.checkNotNullParameter(byteString, "<this>");
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        // Writes byteCount bytes starting at pos of the ByteString's data array into the buffer.
        buffer.write(byteString.getData$okio(), pos, byteCount);
    }

    public static final char[] getHexDigits() {
        return HEX_DIGITS;
    }

    public static final int codePointIndexToCharIndex(byte[] s, int codePointIndex) {
        return codePointIndexToCharIndexImpl(s, codePointIndex);
    }

    public static final int hexDigitToInt(char c) {
        return parseHexDigit(c);
    }

    static {
        HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }


}
