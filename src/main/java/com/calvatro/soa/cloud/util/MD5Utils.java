package com.calvatro.soa.cloud.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 of text, used for the path of an overloaded method on the client and on the export side.
 */
public class MD5Utils {

    private MD5Utils() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text, 32 characters.
     */
    public static String md5Hex(String text) {
        // Fixed to UTF-8, so the client and the export side get the same hash whatever the
        // platform charset.
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
