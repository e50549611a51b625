package com.gardafen.members.sdk.utils;

import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Key store steps for fingerprint sign in.
 */
public final class KeyStoreUtils {

    private KeyStoreUtils() {
    }

    /**
     * Readies the cipher to encrypt with the named key from the key store. Gives false when the
     * key was invalidated (a fingerprint was added or all were removed since it was made), so the
     * fingerprint can't be used; any other failure throws.
     */
    public static boolean initCipher(Cipher cipher, String keyName, KeyStore keyStore) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }
}
