/*
 * Turns each byte into two hex digits looked up in a table.
 */
package com.zentalia.lpvr.blelib.crypto;

/**
 * Bytes as upper-case hex text, for logs, debug files and the scan record search.
 */
public class ByteConverter {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] bytes) {
        return bytesToString(bytes, true);
    }

    /**
     * With separate set, the bytes are joined by spaces; without it they run together.
     */
    public static String bytesToString(byte[] bytes, boolean separate) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // A space goes before every byte except the first, so {0x0A, 0xFF} gives "0A FF" with
            // no trailing space, and empty input gives an empty string.
            if (separate && builder.length() > 0) {
                builder.append(' ');
            }
            // The mask after the shift drops the sign bits of negative bytes: (byte) 0xFF shifted
            // gives -1, masked gives 15, so F.
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }
}
