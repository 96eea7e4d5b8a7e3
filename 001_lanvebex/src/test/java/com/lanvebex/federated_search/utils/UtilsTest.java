/*
 * Checks the consistent hash that spreads keys over a number of buckets, and how CloudviewUtils
 * turns an engine status into a CloudviewException.
 */
package com.lanvebex.federated_search.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.federated_search.exceptions.CloudviewException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void aKeyKeepsItsSlaveUnlessItMovesToANewOne() {
        // For each of 200 keys, the bucket out of 3 is in range and stable across calls; going to
        // 4 buckets either keeps the key's bucket or moves it to the new bucket 3, never to
        // another old one.
        for (int i = 0; i < 200; i++) {
            String key = "user" + i;
            int three = StringUtils.consistentHash(key, 3);
            int four = StringUtils.consistentHash(key, 4);
            assertTrue(three >= 0 && three < 3);
            assertEquals(three, StringUtils.consistentHash(key, 3));
            assertTrue(four == three || four == 3, key);
        }
    }

    @Test
    void engineStatusTimeoutAndErrorFail() {
        // A timeout status fails with code CLOUDVIEW_ERROR__TIMEOUT, error also fails, and ok
        // passes.
        CloudviewException timeout = assertThrows(CloudviewException.class, () -> CloudviewUtils.checkCloudviewStatus(Map.of("status", "timeout")));
        assertEquals("CLOUDVIEW_ERROR__TIMEOUT", timeout.getErrorMessage().getCode());
        assertThrows(CloudviewException.class, () -> CloudviewUtils.checkCloudviewStatus(Map.of("status", "error")));
        assertDoesNotThrow(() -> CloudviewUtils.checkCloudviewStatus(Map.of("status", "ok")));
    }
}
