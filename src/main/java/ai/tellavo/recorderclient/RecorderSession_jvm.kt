package ai.tellavo.recorderclient

/**
 * No-op on JVM.
 */
internal fun ensureRecorderSessionEnabled() = Unit
