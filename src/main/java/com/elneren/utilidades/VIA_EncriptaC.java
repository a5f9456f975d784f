package com.elneren.utilidades;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The encoding shared by the app and the lab's server for request payloads and the stored client
 * configuration: UTF-8 text mixed with a repeating key, then URL-safe Base64 without padding, so
 * that it travels in a form body that is not URL-encoded.
 */
public class VIA_EncriptaC {
    private static final byte[] KEY = "VIA-photo-lab".getBytes(StandardCharsets.US_ASCII);
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /** mode 'B' is the only mode the app uses. */
    public String encripta_VI(char mode, String plain) {
        return Base64.encodeToString(mix(plain.getBytes(StandardCharsets.UTF_8)), FLAGS);
    }

    public String desencripta_VI(String cipher) {
        return new String(mix(Base64.decode(cipher.trim(), FLAGS)), StandardCharsets.UTF_8);
    }

    private static byte[] mix(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ KEY[i % KEY.length] ^ (i & 0x7f));
        return out;
    }
}
