/*
 * Runs ProtoSelfTest with 300 and passes only when its report contains ALL PASSED, showing the
 * report otherwise.
 */
package com.dralevio.tnnet.proto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProtoSelfTestTest {
    @Test
    void selfTestPasses() {
        String report = ProtoSelfTest.run(300);
        assertTrue(report.contains("ALL PASSED"), report);
    }
}
