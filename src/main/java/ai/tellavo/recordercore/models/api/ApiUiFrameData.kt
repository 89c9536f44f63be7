package ai.tellavo.recordercore.models.api

import kotlinx.serialization.Serializable

/**
 * One frame sent to the recorder: the UI tree, with a base-64 PNG unless the session streams
 * the screen some other way.
 */
@Serializable
data class ApiUiFrameData(
    val timestamp: Long,
    val deviceId: String,
    val screenshotBase64: String?,
    val node: ApiUiNode?,
    val frameSeq: Long? = null,
    val primaryAccessibilityRootIndex: Int? = null,
    val accessibilityTreeRoots: List<ApiUiNode>? = null
)
