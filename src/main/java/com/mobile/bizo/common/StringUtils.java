package com.mobile.bizo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    private StringUtils() {
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String hash(String value) {
        MessageDigest digest = md5();
        return toHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /** Lower-case hex MD5 of the file's bytes. */
    public static String calculateChecksum(File file) throws IOException {
        MessageDigest digest = md5();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest());
    }

    /**
     * Makes a path usable inside a file name: every character other than a letter, digit, '.' or
     * '-' becomes '_', e.g. "/sdcard/DCIM/a.jpg" gives "_sdcard_DCIM_a.jpg". Null gives "".
     */
    public static String encodePath(String path) {
        return path == null ? "" : path.replaceAll("[^A-Za-z0-9.\\-]", "_");
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
