/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, exchanging cipher
 * text as Base64 through Base64Util. The public constructor derives a 24-byte key from one string
 * and an 8-byte IV from another. The key, IV and flags travel through a Parcel or Java
 * serialization. The Cipher and IV spec are transient, and ensureCipher rebuilds them before each
 * encrypt or decrypt.
 */
package br.com.telletec.taxion.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * TripleDES encode and decode class
 */
public class TripleDesCipher implements Parcelable, Serializable {

    transient Cipher cipher;
    SecretKeySpec keySpec;
    transient IvParameterSpec ivSpec;
    /**
     * Raw IV bytes kept so that ivSpec can be rebuilt when the transient fields are lost.
     */
    private byte[] iv;
    /**
     * Only set from a Parcel and written back unchanged; zero for instances built with the public
     * constructor.
     */
    private int flags;

    public static final Parcelable.Creator<TripleDesCipher> CREATOR = new Parcelable.Creator<TripleDesCipher>() {
        public TripleDesCipher createFromParcel(Parcel p) {
            return new TripleDesCipher(p);
        }
        public TripleDesCipher[] newArray(int size) {
            return new TripleDesCipher[size];
        }
    };

    /**
     * READ INSTANCE
     *
     * @param p
     */
    private TripleDesCipher(Parcel p){
        // Reads in the exact order writeToParcel writes: flags, key bytes, IV.
        flags = p.readInt();
        keySpec = new SecretKeySpec(p.createByteArray(), "DESede");
        iv = p.createByteArray();
    }

    /**
     * CREATE INSTANCE
     *
     * @param message the key text
     * @param keystring the text whose first 8 bytes are the IV
     */
    public TripleDesCipher(String message, String keystring) {
        try {
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            keySpec = new SecretKeySpec(toKeyBytes(message), "DESede");
            // Uses bytes 0 to 7 of keystring's default-charset encoding; a shorter keystring makes
            // this throw, reported as IllegalStateException.
            ivSpec = new IvParameterSpec(keystring.getBytes(), 0, 8);
            iv = ivSpec.getIV();
        } catch (Exception ex) {
            throw new IllegalStateException("Cipher setup failed", ex);
        }
    }

    /**
     * ENCODE
     * 
     * @param text
     * @return the Base64 cipher text, or null on error
     */
    public String encrypt(String text) {

        if (text == null) {
            return null;
        }
        try {
            byte[] stringByte = text.getBytes("UTF8");

            ensureCipher();
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] encodedBytes = cipher.doFinal(stringByte);
            return new String(Base64Util.encode(encodedBytes));
        } catch (Exception e) {

        }


        return null;
    }

    private void ensureCipher() throws Exception {
        if (cipher == null) {
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            ivSpec = new IvParameterSpec(iv);
        }
    }

    /**
     * GET ARRAY BYTES
     * @param inputString
     * @return the 24 key bytes
     */
    public byte[] toKeyBytes(String inputString) {

        String k = inputString;
        byte[] x = new byte[24];

        // Copies at most 24 chars, keeping only the low 8 bits of each, and leaves the rest zero;
        // for example "abc" becomes 'a', 'b', 'c' followed by 21 zero bytes.
        for(int i=0; i<k.length() && i<x.length; i++){
            x[i] = (byte) k.charAt(i);
        }

        return x;
    }

    /**
     * DECODE
     * 
     * @param text
     * @return the plain text, or "Error" on failure
     */
    public String decrypt(String text) {

        if (text == null) {
            return null;
        }
        try {
            byte[] stringByte = Base64Util.decode(text.toCharArray());

            ensureCipher();
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            byte[] encodedBytes = cipher.doFinal(stringByte);

            // Built with the platform default charset, while encrypt encodes with UTF-8.
            return new String(encodedBytes);

        } catch (Exception e) {

        }


        // Failures return the string "Error", unlike encrypt, which returns null.
        return "Error";
    }

    /**
     * DESCRIBE CONTENTS
     * 
     * @return
     */
    @Override
    public int describeContents(){
        return 0;
    }

    /**
     * WRITE
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(this.flags);
        dest.writeByteArray(keySpec.getEncoded());
        dest.writeByteArray(iv);
    }
}
