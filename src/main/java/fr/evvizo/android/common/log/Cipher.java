/*
 * Wraps a pair of AES ciphers built once from a fixed key and reused for every call: encrypt
 * returns Base64 text without line breaks, and decrypt reverses it. Failures are logged and
 * replaced by a fixed error string instead of being thrown, and a failed setup shows through
 * isError.
 */
package fr.evvizo.android.common.log;

import android.util.Base64;
import android.util.Log;

import javax.crypto.spec.SecretKeySpec;

class Cipher {
    private static final String TAG = Cipher.class.getSimpleName();
    private static final String key = "AES_KEY_PLACEHOLDER_24CH";
    private static String CIPHER_NAME = "AES/ECB/PKCS5Padding";
    private javax.crypto.Cipher cipher_enc;
    private javax.crypto.Cipher cipher_dec;

    public Cipher() {
        try {
            Log.i(TAG, "init: ");
            // The key bytes come from the platform default charset, and both ciphers share this
            // one key spec.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
            cipher_enc = javax.crypto.Cipher.getInstance(CIPHER_NAME);
            cipher_dec = javax.crypto.Cipher.getInstance(CIPHER_NAME);
            cipher_enc.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
            cipher_dec.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey);
            Log.i(TAG, "init: OK");
        } catch (Exception e) {
            Log.e(TAG, "init: failed ", e);
            // Only the encrypting cipher is cleared, so isError reports setup failure through that
            // field alone; encrypt then hits the null cipher and returns its error string.
            cipher_enc = null;
        }

    }

    public boolean isError() {
        return (cipher_enc == null);
    }

    public String encrypt(String msg) {
        try {
            byte[] res = cipher_enc.doFinal(msg.getBytes());
            return Base64.encodeToString(res, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt: failed ", e);
            return "ENC LOG ERROR";
        }
    }

    public String decrypt(String msg) {
        // Decoding sits outside the try, so malformed Base64 throws to the caller instead of
        // yielding the error string.
        byte[] bytes = Base64.decode(msg, Base64.NO_WRAP);
        try {
            return new String(cipher_dec.doFinal(bytes));
        } catch (Exception e) {
            Log.e(TAG, "decrypt: failed ", e);
            return "DEC LOG ERROR";
        }
    }

}
