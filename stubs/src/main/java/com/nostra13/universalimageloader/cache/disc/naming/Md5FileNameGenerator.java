/*
 * Part of the stand-in for Universal Image Loader (com.nostra13.universalimageloader; the served
 * 1.8.6 lacks members the app calls): written from the app's callers.
 */
package com.nostra13.universalimageloader.cache.disc.naming;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Disc-cache file name = hex MD5 of the image's cache identity. */
public class Md5FileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String imageUri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(imageUri.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
