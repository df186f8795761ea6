/*
 * Encrypts a UTF-8 string with AES in CBC mode with PKCS5 padding and returns the ciphertext as
 * the string ByteEncoder.encode makes of it. Each encrypt call runs padString and then encryptAes,
 * and they share no state.
 */
package com.zentalia.lpvr.blelib.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    public static String encrypt(String key, String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key is padded to 16 characters before getBytes(), so a short key becomes a 128-bit
        // AES key; a resulting key of any length other than 16, 24 or 32 bytes makes cipher.init
        // throw InvalidKeyException.
        return ByteEncoder.encode(encryptAes(padString(key, 16, "0").getBytes(), data.getBytes("utf-8")));
    }

    private static String padString(String origin, int length, String pad) {
        // Appends pad until origin reaches length, e.g. "abc" gains thirteen "0" characters to
        // become 16 long; a string already at or past length comes back unchanged.
        for (int i = length - origin.length(); i > 0; i = length - origin.length()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(origin).append(pad);
            origin = buffer.toString();
        }
        return origin;
    }

    private static byte[] encryptAes(byte[] seed, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(seed, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is a zero-filled array of the cipher's block size, 16 bytes for AES, so the same
        // key and data always give the same output.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        return cipher.doFinal(data);
    }
}
