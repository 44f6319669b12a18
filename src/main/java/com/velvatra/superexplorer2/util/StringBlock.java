/*
 * Parses a string pool chunk from an IntReader into raw int arrays and decodes its entries on
 * demand. read consumes the header, the per-string offset table, an optional style offset table
 * and the data areas, in that order. getString and find then walk the packed data as 16-bit units,
 * each string stored as a length unit followed by that many character units.
 */
package com.velvatra.superexplorer2.util;

import java.io.IOException;

class StringBlock {

    /**
     * Byte offsets into stringData, one per string index; each points at that string's length
     * unit.
     */
    private int[] stringOffsets;
    /**
     * String area kept as whole ints; getShort pulls 16-bit units out of it by byte offset.
     */
    private int[] stringData;

    /**
     * Style offsets and data stay null when the chunk declares no styles.
     */
    private int[] styleOffsets;
    private int[] styleData;

    /**
     * Reads whole (including chunk type) string block from stream.
     * Stream must be at the chunk type.
     */
    public static StringBlock read(IntReader reader) throws IOException {
        XmlResourceParser.readCheckType(reader, 1835009);
        // Header fields are read in their stored order; chunkSize and the two data offsets count
        // bytes from the chunk start, which is why they can be subtracted from each other below.
        int chunkSize = reader.readInt();
        int stringCount = reader.readInt();
        int styleOffsetCount = reader.readInt();
        /* unused value */ reader.readInt();
        int stringsOffset = reader.readInt();
        int stylesOffset = reader.readInt();
        StringBlock res = new StringBlock();
        res.stringOffsets = reader.readIntArray(stringCount);
        if (styleOffsetCount != 0) {
            res.styleOffsets = reader.readIntArray(styleOffsetCount);
        }
        { // read strings
            // String data runs from stringsOffset to the style area, or to the chunk end when
            // there are no styles; e.g. chunkSize 200, stringsOffset 60 and stylesOffset 0 give
            // 140 bytes, read as 35 ints.
            int size = ((stylesOffset == 0) ? chunkSize : stylesOffset) - stringsOffset;
            // The data is read as whole ints, so a size that is not a multiple of 4 cannot be read
            // and aborts the parse.
            if ((size % 4) != 0) {
                throw new IOException("String data size is not multiple of 4 (" + size + ").");
            }
            res.stringData = reader.readIntArray(size / 4);
        }
        if (stylesOffset != 0) { // read styles
            // Styles fill the rest of the chunk.
            int size = chunkSize - stylesOffset;
            if ((size % 4) != 0) {
                throw new IOException("Style data size is not multiple of 4 (" + size + ").");
            }
            res.styleData = reader.readIntArray(size / 4);
        }
        return res;
    }

    public String getString(int index) {
        // Out-of-range indexes return null instead of throwing.
        if (index < 0
                || stringOffsets == null
                || index >= stringOffsets.length) {
            return null;
        }
        int offset = stringOffsets[index];
        // The first unit is the character count and the characters follow, so a length of 3 at
        // offset 0 reads the units at byte offsets 2, 4 and 6.
        int length = getShort(stringData, offset);

        StringBuilder result = new StringBuilder(length);

        while (length != 0) {
            offset += 2;
            result.append((char) getShort(stringData, offset));
            --length;
        }
        return result.toString();
    }

    /**
     * Finds index of the string. Returns -1 if the string was not found.
     */
    public int find(String string) {
        if (string == null) {
            return -1;
        }

        // Linear scan: entries whose stored length differs are skipped before any character is
        // compared, and the first full match wins, so duplicates return the lowest index.
        for (int i = 0; i != stringOffsets.length; ++i) {
            int offset = stringOffsets[i];
            int length = getShort(stringData, offset);
            if (length != string.length()) {
                continue;
            }
            int j = 0;
            while (j != length) {
                offset += 2;
                if (string.charAt(j) != getShort(stringData, offset)) {
                    break;
                }
                ++j;
            }
            // j reaches length only when no character mismatched; an empty string matches the
            // first zero-length entry.
            if (j == length) {
                return i;
            }
        }
        return -1;
    }

    private StringBlock() {
    }

    /**
     * Maps a byte offset to a 16-bit unit: offset / 4 picks the int and (offset % 4) / 2 picks its
     * low half (0) or high half (1); e.g. offset 6 reads array[1] >>> 16. Odd offsets fall to the
     * unit containing them.
     */
    private final static int getShort(int[] array, int offset) {
        int value = array[offset / 4];
        if (((offset % 4) / 2) == 0) {
            return value & 0xFFFF;
        } else {
            return value >>> 16;
        }
    }

}
