package com.beltabex.QRMasterBTSDK.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * PKCS#1 v1.5 padding takes 11 bytes of every block.
     */
    private static final int PADDING_LENGTH = 11;

    /**
     * Loads a Base64 X.509 (SubjectPublicKeyInfo) RSA key; line breaks in the text are allowed.
     */
    public static PublicKey loadPublicKey(String publicKeyStr) throws GeneralSecurityException {
        byte[] encoded = Base64.decode(publicKeyStr, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Encrypts block by block, so data longer than one key block is allowed.
     */
    public static byte[] encryptData(byte[] data, PublicKey publicKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // Plain text goes in chunks of the block size less 11, e.g. 245 bytes for a 256-byte
        // block. Each chunk comes out as one full block.
        return doBlocks(cipher, data, blockSize(publicKey) - PADDING_LENGTH);
    }

    /**
     * Decrypts what the private key of the pair encrypted; null where that fails.
     */
    public static byte[] decryptData(byte[] encryptedData, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            // Cipher text is read in whole key-sized blocks. A length that is not a multiple of
            // the block leaves a short last block, which fails and gives null.
            return doBlocks(cipher, encryptedData, blockSize(publicKey));
        } catch (GeneralSecurityException | RuntimeException e) {
            // Runtime failures are caught too, such as null data or a key that is not an RSAKey,
            // so callers check only for null.
            return null;
        }
    }

    private static int blockSize(Key key) {
        // Rounds bits up to bytes: a 2048-bit modulus gives 256, one of 2024 bits gives 253.
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] doBlocks(Cipher cipher, byte[] data, int blockLength) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty data gives an empty array without calling the cipher.
        for (int offset = 0; offset < data.length; offset += blockLength) {
            // Each doFinal handles one chunk and resets the cipher, so every block is padded on
            // its own.
            byte[] block = cipher.doFinal(data, offset, Math.min(blockLength, data.length - offset));
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }
}
