/*
 * Small static helpers for testing strings for emptiness, joining items, and converting between an
 * int and a 32-bit BitSet.
 */
package com.ixvara.droidbase.utils;

import java.util.BitSet;
import java.util.Collection;

public class CommonUtils {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Joins the items' string forms with the delimiter, e.g. join(", ", [a, b]) gives "a, b".
     */
    public static String join(String delimiter, Collection<?> items) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // An empty collection gives "", and a null item appends "null".
        for (Object item : items) {
            if (!first) {
                result.append(delimiter);
            }
            result.append(item);
            first = false;
        }
        return result.toString();
    }

    /**
     * Bit i of the set is bit i of the value (32 bits).
     */
    public static BitSet integerToBitSet(int value) {
        BitSet bits = new BitSet(Integer.SIZE);
        for (int i = 0; i < Integer.SIZE; i++) {
            // A value of 5 sets bits 0 and 2; a negative value also sets bit 31, since 1 << 31 is
            // the sign bit.
            if ((value & (1 << i)) != 0) {
                bits.set(i);
            }
        }
        return bits;
    }

    /**
     * The reverse of integerToBitSet; bits above 31 are ignored.
     */
    public static int bitSetToInt(BitSet bits) {
        int value = 0;
        for (int i = bits.nextSetBit(0); i >= 0 && i < Integer.SIZE; i = bits.nextSetBit(i + 1)) {
            // Setting bit 31 makes the result negative, so integerToBitSet(-1) round-trips to -1.
            value |= 1 << i;
        }
        return value;
    }
}
