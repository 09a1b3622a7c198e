package com.renletro.common.util;

import java.util.UUID;

/**
 * Unique tokens that tell connections apart.
 */
public class TokenGenerator {

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
