package ai.tellavo.recordercore.models.api

import kotlinx.serialization.Serializable

/**
 * The server's first message. Every field is required, so a partial config fails this decode.
 */
@Serializable
data class SessionConfig(
    val type: String,
    val screenMirroringSource: String,
    val useUnmergedTree: Boolean,
    val idleTimeoutMs: Long
)
