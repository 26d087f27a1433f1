/*
 * Encrypts and decrypts short strings with AES-GCM under a key that mixes a caller-supplied key
 * with a random secret kept per install. The constructor loads or creates that secret. deriveKey
 * hashes text into a 32-byte key. encrypt and decode both build their Cipher through cipher, which
 * hashes the secret and the caller key together into the real AES key. A token is the 12-byte IV
 * followed by ciphertext and tag, encoded as unpadded URL-safe Base64.
 */
package app.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible cipher for the password tokens that travel in content URIs: AES-GCM under a key made
 * from the given text and a random secret kept in the app's private preferences, so only this
 * install can decode its tokens. Output is URL-safe Base64 (fits a URI fragment).
 */
public final class TokenHelper {
    private static final int IV_LENGTH = 12;

    private final byte[] secret;

    public TokenHelper(Context context) {
        SharedPreferences sp = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        String s = sp.getString("secret", null);
        // On first use a 32-byte random secret is created; commit writes it to preferences before
        // the constructor returns.
        if (s == null) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            s = Base64.encodeToString(b, Base64.NO_WRAP);
            sp.edit().putString("secret", s).commit();
        }
        secret = Base64.decode(s, Base64.NO_WRAP);
    }

    public static SecretKeySpec deriveKey(String text) {
        // SHA-256 always yields 32 bytes, and cipher copies exactly 32 bytes of this key.
        return new SecretKeySpec(sha256(text.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    public String encrypt(String text, SecretKeySpec key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call draws a fresh IV, so the same text encrypts to different tokens.
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout is the IV, then the ciphertext with its 16-byte tag appended; a 5-byte text
            // gives 12 + 5 + 16 = 33 bytes.
            byte[] out = new byte[IV_LENGTH + data.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(data, 0, out, IV_LENGTH, data.length);
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Throws ParseException for text that this install did not encrypt with the key. */
    public String decode(String token, SecretKeySpec key) throws ParseException {
        try {
            byte[] in = Base64.decode(token, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // Data no longer than the IV holds no ciphertext at all; anything too short to hold
            // the tag fails in doFinal.
            if (in.length <= IV_LENGTH)
                throw new ParseException("Bad token", 0);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(in, 0, iv, 0, IV_LENGTH);
            byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(data, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Malformed Base64 (IllegalArgumentException) and a failed tag check under a wrong key
            // or secret both end as the same ParseException.
            throw new ParseException("Bad token", 0);
        }
    }

    private Cipher cipher(int mode, SecretKeySpec key, byte[] iv) throws GeneralSecurityException {
        // The AES key is SHA-256 of the secret followed by the 32-byte caller key, so decoding
        // needs the same key and the same stored secret.
        byte[] k = new byte[secret.length + 32];
        System.arraycopy(secret, 0, k, 0, secret.length);
        System.arraycopy(key.getEncoded(), 0, k, secret.length, 32);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the 16 bytes that encrypt appends.
        c.init(mode, new SecretKeySpec(sha256(k), "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    private static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
