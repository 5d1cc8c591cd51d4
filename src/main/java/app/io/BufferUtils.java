/*
 * Static helpers over okio buffers: reading a line that ends at a known newline index, and
 * matching the bytes at the buffer's head against an Options trie to find which option they start
 * with. select walks the buffer's circular list of segments in step with the trie without skipping
 * any bytes, and returns the matched option index, the longest option matched so far or -1 on a
 * mismatch, or -2 when selectTruncated is set and the data ran out before a decision. The overload
 * with a mask fills in the default for selectTruncated.
 */
package app.io;

import okio.Buffer;
import okio.Options;
import okio.Segment;
import okio._JvmPlatformKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class BufferUtils {
    private static final byte[] HEX_DIGITS;
    public static final byte[] getHexDigits() {
        return HEX_DIGITS;
    }

    // Default-argument bridge: bit 2 of mask means selectTruncated was not passed.
    public static int select(Buffer buffer, Options options,
                             boolean selectTruncated,
                             int mask,
                             Object unused)
    {
        if ((mask & 2) != 0) {
            selectTruncated = false;
        }

        return select(buffer, options, selectTruncated);
    }

    public static final String readUtf8Line(Buffer buffer, long newline) throws java.io.EOFException {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        // A newline preceded by '\r' drops both bytes, so "ab\r\n" with newline 3 reads "ab" and
        // skips 2.
        if (newline > 0 && buffer.getByte(newline - 1) == '\r') {
            String line = buffer.readUtf8(newline - 1L);
            buffer.skip(2L);
            return line;
        } else {
            String line = buffer.readUtf8(newline);
            buffer.skip(1L);
            return line;
        }
    }

    public static final int select(Buffer buffer, Options options, boolean selectTruncated) {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        Intrinsics.checkNotNullParameter(options, "options");
        Segment head = buffer.head;
        // With no data the result is -2 when truncation is wanted, else -1.
        if (head == null) {
            return selectTruncated ? -2 : -1;
        }

        Segment s = head;
        byte[] data = head.data;
        int pos = head.pos;
        int limit = head.limit;
        int[] trie = options.getTrie$okio();
        int prefixIndex = -1;
        int trieOffset = 0;

        while(true) {
            // Each trie node starts with its scan-or-select count and the option index that ends
            // at this node, or -1.
            int scanOrSelect = trie[trieOffset++];
            int selected = trie[trieOffset++];

            if (selected != -1) {
                prefixIndex = selected;
            }
            // s is null once the walk wrapped back to head, meaning all buffered bytes were used.
            if (s == null) {
                return selectTruncated ? -2 : prefixIndex;
            }

            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
                // Scan: every byte of the run has to match in order.
                int scanEnd = trieOffset + -scanOrSelect;
                while(true) {
                    nextPos = pos + 1;
                    int scanByte = data[pos] & 255;
                    if (scanByte != trie[trieOffset++]) {
                        return prefixIndex;
                    }
                    boolean scanningDone = trieOffset == scanEnd;
                    if (nextPos == limit) {
                        Intrinsics.checkNotNull(s);
                        s = s.next;
                        Intrinsics.checkNotNull(s);
                        nextPos = s.pos;
                        data = s.data;
                        limit = s.limit;
                        // Reaching head again means the circular segment list is exhausted;
                        // mid-scan that is truncation, at the scan's last byte it just marks that
                        // no data remains.
                        if (s == head) {
                            if (!scanningDone) {
                                return selectTruncated ? -2 : prefixIndex;
                            }
                            s = null;
                        }
                    }

                    if (scanningDone) {
                        nextStep = trie[trieOffset];
                        break;
                    }
                    pos = nextPos;
                }
            } else {
                // Select: one byte chooses among the listed alternatives.
                nextPos = pos + 1;
                int scanSmallByte = data[pos] & 255;
                int selectEnd = trieOffset + scanOrSelect;
                while(true) {
                    if (trieOffset == selectEnd) {
                        return prefixIndex;
                    }

                    if (scanSmallByte == trie[trieOffset]) {
                        // The next-step table sits scanOrSelect entries after the byte table, so
                        // byte entry i pairs with entry i + scanOrSelect.
                        nextStep = trie[trieOffset + scanOrSelect];
                        if (nextPos == limit) {
                            s = s.next;
                            Intrinsics.checkNotNull(s);
                            nextPos = s.pos;
                            data = s.data;
                            limit = s.limit;
                            if (s == head) {
                                s = null;
                            }
                        }
                        break;
                    }
                    trieOffset++;
                }
            }

            // A non-negative step is a final option index; a negative one is the negated offset of
            // the next trie node.
            if (nextStep >= 0) {
                return nextStep;
            }

            trieOffset = -nextStep;
            pos = nextPos;
        }
    }

    static {
        HEX_DIGITS = _JvmPlatformKt.asUtf8ToByteArray("0123456789abcdef");
    }
}
