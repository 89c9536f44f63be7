/*
 * Suspending contract for waiting on UI idleness, bounded by a millisecond timeout.
 */
package ai.tellavo.recorderclient

interface UiIdleWaiter {
    suspend fun awaitIdle(timeoutMs: Long): Boolean
}
