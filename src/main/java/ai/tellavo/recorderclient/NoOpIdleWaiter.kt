package ai.tellavo.recorderclient

/** Waiter that immediately declares "idle" — no pre-action quiescence wait. */
object NoOpIdleWaiter : UiIdleWaiter {
    /**
     * Ignores timeoutMs and returns without suspending.
     */
    override suspend fun awaitIdle(timeoutMs: Long): Boolean = true
}
