/*
 * Checks that FingerprintStabilityIdleWaiter reports idle once its samples repeat, and false on
 * timeout when they keep changing or throw.
 */
package ai.tellavo.recorderclient

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IdleWaiterTest {
    @Test
    fun `idle once two samples agree, not while they keep changing or fail`() = runBlocking {
        var sample = 0
        // Samples run "1", "2", "3", then "same" from then on, so idle comes well within 1000 ms.
        assertTrue(FingerprintStabilityIdleWaiter(pollIntervalMs = 10) { if (sample++ < 3) "$sample" else "same" }.awaitIdle(1_000))
        assertFalse(FingerprintStabilityIdleWaiter(pollIntervalMs = 10) { "${sample++}" }.awaitIdle(200))
        assertFalse(FingerprintStabilityIdleWaiter(pollIntervalMs = 10) { error("no tree") }.awaitIdle(100))
        assertTrue(NoOpIdleWaiter.awaitIdle(0))
    }
}
