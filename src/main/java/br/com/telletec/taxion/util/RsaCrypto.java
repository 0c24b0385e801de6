/*
 * Builds an RSA public key from a Base64 payload and encrypts strings with it, returning lowercase
 * hex. initialize must run first: it decodes the payload into header, exponent and modulus hex.
 * encrypt parses those into the key, encryptWith applies PKCS#1 padding, and toHex renders the
 * bytes.
 */
package br.com.telletec.taxion.util;

import android.util.Log;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaCrypto implements Serializable {

    // Tag de log
    private final String TAG = "ClsCrypto";

    // Armazenamento das variáveis
    private String header;
    private String payload;
    private String decodedPayload;
    private String exponentHex;
    private String modulusHex;

    // Função que obtem o header
    public String getHeader(){
        return this.header;
    }

    // Função que converte um array de bytes em hex minúsculo
    public String toHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        int i, len;

        // Each byte yields two characters, high nibble then low; for example byte 0xA5 gives "a5"
        // and byte -1 gives "ff", because masking with 0xf keeps only four bits of the
        // sign-extended value.
        for (i = 0, len = bytes.length; i < len; ++i) {
            int tmp = (bytes[i] >>> 4) & 0xf;
            for (int cnt = 0;;) {
                if (0 <= tmp && tmp <= 9) {
                    result.append((char) (tmp + '0'));
                } else {
                    result.append((char) ((tmp - 10) + 'a'));
                }

                tmp = (bytes[i] & 0xf);

                if (cnt++ >= 1) {
                    break;
                }
            }
        }

        return result.toString();
    }

    // Função que inicializa a partir de "header|expoente|módulo" em Base64
    public void initialize(String payload) {
        try {
            this.payload = payload;
            // Flag 2 is Base64.NO_WRAP; the decoded bytes are read as UTF-8 text of the form
            // header|exponent|modulus.
            this.decodedPayload = new String (android.util.Base64.decode(this.payload, 2), "UTF-8");
            String[] arrays = null;
            arrays = this.decodedPayload.split("\\|");

            this.header = arrays[0];
            this.exponentHex = arrays[1];
            this.modulusHex = arrays[2];
        } catch (Exception e) {
            // Failures such as a payload with fewer than three parts are only logged; fields not
            // yet assigned keep their earlier values, which are null on a fresh instance.
            Log.e(TAG, "inicialize - " + e.getMessage());
        }
    }

    // Função que cifra um array de bytes
    public byte[] encryptWith(byte[] data, PublicKey publicKey) {
        byte[] cipheredBytes = null;

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            cipheredBytes = cipher.doFinal(data);
        }
        catch (Exception ex) {
            // Exibe o log do erro
            Log.e("", ex.getMessage());
        }

        return cipheredBytes;
    }

    // Função que cifra uma string em um hex
    public String encrypt(String plainText) {
        RSAPublicKey publicKey = null;

        // Both hex strings are parsed in base 16; if initialize has not set them, this throws
        // before the try is reached.
        BigInteger modulus = new BigInteger(this.modulusHex, 16);
        BigInteger exponent = new BigInteger(this.exponentHex, 16);

        try {
            publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));

            // getBytes uses the platform default charset; if encryptWith returns null, toHex
            // throws and this method returns null through the catch.
            byte[] data = plainText.getBytes();

            return this.toHex (this.encryptWith(data, publicKey));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
