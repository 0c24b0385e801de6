/*
 * Stand-in for the encrypted preferences helper SecurePreferences (not served by any registry; its own
 * package is not known, so it stays in the one the code calls; see README "Stand-ins"): SharedPreferences
 * whose values are AES/CBC-encrypted with a key taken from the secure key, and whose key names are hashed
 * when encryptKeys is set.
 */
package com.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences {

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.key = new SecretKeySpec(sha256(String.valueOf(secureKey)), "AES");
        this.encryptKeys = encryptKeys;
    }

    public void put(String name, String value) {
        if (value == null) {
            preferences.edit().remove(toKey(name)).commit();
        } else {
            preferences.edit().putString(toKey(name), encrypt(value)).commit();
        }
    }

    /** The value stored under the name, or null. */
    public String getString(String name) {
        String stored = preferences.getString(toKey(name), null);
        return stored == null ? null : decrypt(stored);
    }

    private String toKey(String name) {
        return encryptKeys ? Base64.encodeToString(sha256(name), Base64.NO_WRAP) : name;
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
