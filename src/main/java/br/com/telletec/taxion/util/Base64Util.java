package br.com.telletec.taxion.util;

import java.io.Serializable;

public class Base64Util implements Serializable {

    private static char[] alphabet;
    private static byte[] decodeTable;

    static {

        alphabet = new char[64];
        int k = 0;
        int i;

        for (i = 'A'; i<= 'Z'; i++)
            alphabet[k++] = (char)i;

        for (i = 'a'; i<= 'z'; i++)
            alphabet[k++] = (char)i;

        for (i = '0'; i<= '9'; i++)
            alphabet[k++] = (char)i;

        alphabet[k++] = '+';
        alphabet[k++] = '/';

        decodeTable =  new byte[128];
        for (i=0; i<decodeTable.length; i++)
            decodeTable[i] = (byte)0xff;

        for (i=0; i<64; i++)
            decodeTable[alphabet[i]] = (byte)i;
    }

    /**
     * Decodes a base64 String into a String.
     * @param encoded the base64 String to convert
     * @return the decoded String
     * @throws IllegalArgumentException when the input is not valid Base64 encoding
     */
    public static String decodeToString(String encoded) {
        return new String(decodeToBytes(encoded));
    }

    /**
     * Decode from characters of BASE64
     *
     * @param base64Data
     * @return Byte array after decode
     */
    public static byte[] decode(char[] base64Data) {
        final int length = base64Data.length;

        if ((length % 4) != 0) {
            throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");
        }
        // Ignore the trailing '=' padding
        int different_limit = length;
        for (; different_limit > 0 && base64Data[different_limit - 1] == '='; different_limit--) {
            ;
        }
        int eff_length = different_limit;

        // Fill in the byte array
        byte[] b = new byte[eff_length * 3 / 4];

        int index = 0;
        int i = 0;
        byte a1, a2, a3, a4;
        int b1, b2, b3;
        while (i < eff_length) {
            char base641 = base64Data[i++];
            char base642 = base64Data[i++];
            char base643 = (i < eff_length) ? base64Data[i++] : 'A';
            char base644 = (i < eff_length) ? base64Data[i++] : 'A';

            if ((base641 > 0x7f)
                    || (base642 > 0x7f)
                    || (base643 > 0x7f)
                    || (base644 > 0x7f)) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            a1 = decodeTable[base641];
            a2 = decodeTable[base642];
            a3 = decodeTable[base643];
            a4 = decodeTable[base644];

            if ((a1 < 0) || (a2 < 0) || (a3 < 0) || (a4 < 0)) { // Error in the
                // input, invalid
                // character.
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            } else {
                b1 = (a2 & 0xf) << 4 | (a3 >>> 2);
                b2 = (a3 & 3) << 6 | a4;
                b3 = a1 << 2 | a2 >>> 4;

                b[index++] = (byte) b3;
                if (index < b.length) {
                    b[index++] = (byte) b1;
                }
                if (index < b.length) {
                    b[index++] = (byte) b2;
                }
            }
        }
        return b;
    }

    /**
     * Encode the byte data to BASE64
     *
     * @param binaryData
     * @return the encoded data
     */
    public static char[] encode(byte[] binaryData) {
        return encodeWithLength(binaryData, binaryData.length);
    }

    /**
     * Encode the first binaryLength bytes of the data to BASE64
     *
     * @param binaryData
     * @param binaryLength
     * @return the encoded data
     */
    public static char[] encodeWithLength(byte[] binaryData, int binaryLength) {

        // Output length without the '=' padding
        int dataLength = (binaryLength * 4 + 2) / 3;
        // Output length with the padding
        char[] encodedData = new char[(binaryLength + 2) / 3 * 4];

        int dataIndex = 0;
        int encodedIndex = 0;

        while (dataIndex < binaryLength) {
            int b1 = binaryData[dataIndex++] & 0xff;
            int b2 = (dataIndex < binaryLength) ? binaryData[dataIndex++] & 0xff : 0;
            int b3 = (dataIndex < binaryLength) ? binaryData[dataIndex++] & 0xff : 0;

            int val1 = b1 >>> 2;
            int val2 = ((b1 & 3) << 4) | (b2 >>> 4);
            int val3 = ((b2 & 0xf) << 2) | (b3 >>> 6);
            int val4 = b3 & 0x3f;

            encodedData[encodedIndex++] = alphabet[val1];
            encodedData[encodedIndex++] = alphabet[val2];
            encodedData[encodedIndex] = (encodedIndex < dataLength) ? alphabet[val3] : '=';
            encodedIndex++;
            encodedData[encodedIndex] = (encodedIndex < dataLength) ? alphabet[val4] : '=';
            encodedIndex++;
        }

        return encodedData;
    }

    /**
     * Converts a given Base64 encoded String into a byte array.
     * @param enc the String to convert
     * @return byte array
     */
    public static byte[] decodeToBytes(String enc) {
        return decode(enc.toCharArray());
    }
}
