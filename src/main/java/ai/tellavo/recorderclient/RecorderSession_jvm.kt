package ai.tellavo.recorderclient

/**
 * No-op on JVM.
 */
internal actual fun ensureRecorderSessionEnabled() = Unit
