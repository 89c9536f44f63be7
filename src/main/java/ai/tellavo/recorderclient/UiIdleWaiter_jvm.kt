package ai.tellavo.recorderclient

/**
 * Platform idle waiting is unavailable on JVM.
 */
internal fun platformUiIdleWaiter(): UiIdleWaiter? {
    // Always null here, so callers must handle having no idle waiter.
    return null
}
