/*
 * Checks that BlackHostCheckUtils.check finds hosts as CheckHostUtils.getHost extracts them, from
 * a full URL and from a mixed-case host followed by a path.
 */
package com.lanvonix.sanitizer.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class BlackHostCheckUtilsTest {

    @Test
    void findsListedHostInTheFormCheckHostUtilsGives() {
        assertTrue(BlackHostCheckUtils.check(CheckHostUtils.getHost("http://169.254.169.254/latest/meta-data")));
        assertTrue(BlackHostCheckUtils.check(CheckHostUtils.getHost("Metadata.Google.Internal/computeMetadata")));
    }
}
