/*
 * Stand-in for the ST25 SDK's byte helpers: the maker's library can't be had here.
 */
package com.st.st25sdk;

public class Helper {
    /** "0A1b" gives {0x0A, 0x1B}; a trailing odd digit stands alone. */
    public static byte[] convertHexStringToByteArray(String hex) {
        byte[] bytes = new byte[(hex.length() + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, Math.min(2 * i + 2, hex.length())), 16);
        }
        return bytes;
    }

    public static byte[] reverseByteArray(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }
}
