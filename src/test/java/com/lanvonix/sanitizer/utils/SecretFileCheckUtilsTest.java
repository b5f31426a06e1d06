/*
 * Checks that SecretFileCheckUtils.checkSecretFile flags a path holding a listed fragment and
 * passes an ordinary temporary file.
 */
package com.lanvonix.sanitizer.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecretFileCheckUtilsTest {

    @Test
    void findsListedFileByFragment() throws Exception {
        assertTrue(SecretFileCheckUtils.checkSecretFile("/home/u/.ssh/id_rsa"));
        assertFalse(SecretFileCheckUtils.checkSecretFile("/tmp/report.txt"));
    }
}
