package ai.tellavo.recordercore.models.api

import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.TextSource
import ai.tellavo.recordercore.models.entity.UiNodeType
import ai.tellavo.recordercore.serialization.getRecorderWireJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * One Compose semantics node with its subtree, as captured from the UI under test.
 */
@Serializable
data class ApiSemanticsNode(
    val testTag: String? = null,
    val contentDesc: List<String>? = null,
    val text: List<String>? = null,
    val editableText: String? = null,
    val textSource: TextSource? = null,
    val semanticProperties: List<ApiSemanticsProperty> = emptyList(),
    val dimensions: ApiDimensions? = null,
    val boundsInRoot: Bounds? = null,
    val children: List<ApiSemanticsNode> = emptyList()
)

@Serializable
data class ApiSemanticsProperty(
    val name: String,
    val value: String
)

/**
 * Size in pixels and position on screen.
 */
@Serializable
data class ApiDimensions(
    val width: Int,
    val height: Int,
    val positionX: Float,
    val positionY: Float
)

/**
 * Keeps what a recorder builds Compose locators from; the semantic properties stay behind.
 */
fun ApiSemanticsNode.toUiNode(): ApiUiNode = ApiUiNode(
    uiNodeType = UiNodeType.Compose,
    bounds = boundsInRoot,
    testTag = testTag,
    text = text,
    editableText = editableText,
    contentDesc = contentDesc,
    children = children.map { it.toUiNode() }
)

/**
 * Built from the nodes' UI form, so the semantic properties (whose values may print identity
 * hashes) never make equal content look changed.
 */
fun contentFingerprint(nodes: List<ApiSemanticsNode>): String =
    getRecorderWireJson().encodeToString(ListSerializer(ApiUiNode.serializer()), nodes.map { it.toUiNode() })
