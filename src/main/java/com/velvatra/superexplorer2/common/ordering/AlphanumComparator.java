/*
 * Orders strings the way people read numbers in names. Each string is split into alternating runs
 * of digits and non-digits, and the runs are compared pairwise: digit runs by numeric value, other
 * runs case-insensitively. So "file9" sorts before "file10".
 */
package com.velvatra.superexplorer2.common.ordering;

public class AlphanumComparator {

    private static final boolean isDigit(char ch) {
        // 48 to 57 are the ASCII codes of '0' to '9'; other Unicode digits count as non-digits.
        return ch >= 48 && ch <= 57 ;
    }

    /**
     * Returns the longest run starting at marker that is all digits or all non-digits, as decided
     * by its first character; marker must be below length.
     */
    private static final String getChunk(String s, int length , int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;

        if (isDigit(c)) {
            while (marker < length) {
                c = s.charAt(marker);

                if (!isDigit(c)) {
                    break;
                }

                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < length) {
                c = s.charAt(marker);
                if (isDigit(c)) {
                    break;
                }
                chunk.append(c);
                marker++;
            }
        }

        return chunk.toString();
    }

    public static int compare(String s1, String s2) {
        int thisMarker = 0;
        int thatMarker = 0;
        // A null string is treated as empty, so null sorts before any non-empty string and equals
        // an empty one.
        int s1Length = s1 == null ? 0 : s1.length();
        int s2Length = s2 == null ? 0 : s2.length();

        while (thisMarker < s1Length && thatMarker < s2Length) {
            String thisChunk = getChunk(s1, s1Length, thisMarker);
            thisMarker += thisChunk.length() ;

            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length() ;

            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                int thisChunkLength = thisChunk.length();
                // Numeric runs are compared by length first, then digit by digit, so numbers are
                // never parsed. "10" beats "9" by length, and "007" sorts after "7" because
                // leading zeros add length.
                result = thisChunkLength - thatChunk.length();
                if (result == 0) {
                    for (int i = 0; i < thisChunkLength; i++) {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                result = thisChunk.compareToIgnoreCase(thatChunk);
            }

            if (result != 0) {
                return result;
            }
        }

        // When one string runs out with all runs equal, the shorter whole string comes first, as
        // with "a1" before "a1b".
        return s1Length - s2Length;
    }

}
