package com.garberex.appcompat.version;

public class COUICompatUtil {
    /** Letters and indices that spell the platform's list-view wrapper class name. */
    public static final char[] ALPHABET = ".ALVWabcdegilmnoprstuw".toCharArray();
    public static final int[] INDICES = {7, 15, 13, 0, 15, 16, 12, 20, 18, 0, 11, 14, 14, 9, 17, 0, 21,
            11, 8, 10, 9, 19, 0, 1, 6, 18, 2, 11, 18, 19, 3, 11, 9, 21, 4, 17, 5, 16, 16, 9, 17};
    private static final COUICompatUtil INSTANCE = new COUICompatUtil();

    public static COUICompatUtil getInstance() {
        return INSTANCE;
    }
}
