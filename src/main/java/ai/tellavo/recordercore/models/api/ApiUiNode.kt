package ai.tellavo.recordercore.models.api

import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.UiNodeType
import ai.tellavo.recordercore.serialization.getRecorderWireJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One node of the UI tree a frame carries: a Compose node, a native view or a synthetic root
 * that gathers several windows.
 */
@Serializable
data class ApiUiNode(
    val uiNodeType: UiNodeType,
    val className: String? = null,
    val packageName: String? = null,
    val bounds: Bounds? = null,
    val testTag: String? = null,
    val text: List<String>? = null,
    val editableText: String? = null,
    val contentDesc: List<String>? = null,
    val children: List<ApiUiNode> = emptyList()
) {
    /**
     * Kept off the wire and out of equality, so a tree with parent links still encodes and
     * compares as a tree.
     */
    @Transient
    var parent: ApiUiNode? = null
}

fun ApiUiNode.contentFingerprint(): String =
    getRecorderWireJson().encodeToString(ApiUiNode.serializer(), this)
