/*
 * Folds a list of Compose semantics roots into one ApiUiNode: an empty list gives null, a single
 * root is converted on its own, and several roots are wrapped as children under a synthetic
 * Compose node with the class name below.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.api.toUiNode
import ai.tellavo.recordercore.models.entity.UiNodeType

public const val SYNTHETIC_COMPOSE_ROOT_CLASS_NAME: String = "ComposeRoot"

public fun List<ApiSemanticsNode>.foldToApiUiNode(): ApiUiNode? = when {
  isEmpty() -> null
  size == 1 -> single().toUiNode()
  else -> ApiUiNode(
    uiNodeType = UiNodeType.Compose,
    className = SYNTHETIC_COMPOSE_ROOT_CLASS_NAME,
    children = map(ApiSemanticsNode::toUiNode)
  )
}
