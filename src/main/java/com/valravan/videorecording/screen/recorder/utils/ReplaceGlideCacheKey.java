/*
 * Glide mixes the link into its disk cache key and compares keys with equals and hashCode. Two
 * instances with the same link are therefore one signature, and a new link forces a fresh load.
 */
package com.valravan.videorecording.screen.recorder.utils;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A Glide signature made of a link, so that an image cached under the same name is loaded again
 * when the link behind it changes (an avatar that was replaced, say).
 */
public class ReplaceGlideCacheKey implements Key {

    private final String key;

    public ReplaceGlideCacheKey(String key) {
        // Null becomes an empty link, so equals, hashCode and the digest never meet null.
        this.key = key == null ? "" : key;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // CHARSET is the encoding constant that comes from Glide's Key interface.
        messageDigest.update(key.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReplaceGlideCacheKey && key.equals(((ReplaceGlideCacheKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
