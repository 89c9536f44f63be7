package ai.tellavo.recorderclient

import kotlin.time.TimeSource
import kotlinx.coroutines.delay

/**
 * [UiIdleWaiter] that declares idleness once a UI [fingerprint] stops changing
 * for at least one consecutive poll.
 *
 * It samples a caller-supplied fingerprint and returns false once the
 * timeout has elapsed without two matching samples.
 */
class FingerprintStabilityIdleWaiter(
    private val pollIntervalMs: Long = 100L,
    private val fingerprint: () -> String?,
) : UiIdleWaiter {
    override suspend fun awaitIdle(timeoutMs: Long): Boolean {
        val mark = TimeSource.Monotonic.markNow()
        // A fingerprint that throws counts as null, and a null sample never matches, so failures
        // can never produce a false "idle".
        var previous: String? = runCatching { fingerprint() }.getOrNull()
        while (true) {
            // The deadline is checked only before each delay, so a false result can come up to one
            // poll plus one sample past timeoutMs. A timeoutMs of zero or less returns false after
            // only the first sample.
            if (mark.elapsedNow().inWholeMilliseconds >= timeoutMs) return false
            delay(pollIntervalMs)
            val current = runCatching { fingerprint() }.getOrNull()
            // Two consecutive identical, non-null samples reflect the current UI.
            if (current != null && current == previous) return true
            previous = current
        }
    }
}
