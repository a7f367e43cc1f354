package com.evvovia.common.util;

public class StringHelper {

    /**
     * Decodes a hex text, in either case, into the bytes it stands for; "0aFF" gives {0x0a, 0xff}.
     *
     * @throws IllegalArgumentException if the text has an odd length or a character that is not
     *                                  a hex digit
     */
    public static byte[] hexDecode(String p_Hex) throws IllegalArgumentException {
        if (p_Hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length of hex text [" + p_Hex + "]");
        }
        byte[] bytes = new byte[p_Hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(p_Hex.charAt(2 * i), 16);
            int low = Character.digit(p_Hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex text [" + p_Hex + "]");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
