/*
 * Reads every Compose semantics root through Ultron and converts each into a nested
 * ApiSemanticsNode tree. Conversion is post-order: children are converted first, so a node's
 * text-source classification can look at text already gathered from its converted descendants.
 * displayedTextValues walks those converted nodes and stops at the first level that carries
 * non-blank text.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recorderclient.utils.directTextValues
import ai.tellavo.recordercore.models.api.ApiDimensions
import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiSemanticsProperty
import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.TextSource

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.text.AnnotatedString

import com.atiurin.ultron.core.compose.operation.UltronComposeCollectionInteraction

import kotlin.sequences.asSequence

/**
 * Defaults to the unmerged tree, so merging containers still expose their individual descendants
 * as separate nodes.
 */
public fun getComposeTreeWithHierarchy(useUnmergedTree: Boolean = true): List<ApiSemanticsNode> =
  UltronComposeCollectionInteraction
    .allNodes(
      matcher = isRoot(),
      useUnmergedTree = useUnmergedTree
    ).fetchSemanticNodes()
    .map(::convertToApiNodeRecursive)

private fun convertToApiNodeRecursive(node: SemanticsNode): ApiSemanticsNode {
  val children = node.children.map(::convertToApiNodeRecursive)
  val directText = node.directTextValues()
  // Taken from the already converted children, so a node without its own text but with a labelled
  // child is classified DESCENDANT.
  val descendantText = children.flatMap(::displayedTextValues)
  return ApiSemanticsNode(
    testTag       = node.config.getOrNull(SemanticsProperties.TestTag),
    contentDesc   = node.config.getOrNull(SemanticsProperties.ContentDescription),
    text          = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text },
    editableText  = node.config.getOrNull(SemanticsProperties.EditableText)?.text,
    textSource    = when {
      // Checked before the plain DIRECT case, which would otherwise also match a merging node that
      // has its own text.
      directText.isNotEmpty() && node.config.isMergingSemanticsOfDescendants -> TextSource.MERGED_FROM_DESCENDANTS
      directText.isNotEmpty() -> TextSource.DIRECT
      descendantText.isNotEmpty() -> TextSource.DESCENDANT
      else -> null
    },
    semanticProperties = node.config.iterator().asSequence().map { (key, value) ->
      ApiSemanticsProperty(key.name, value.toString())
    }.toList(),
    dimensions = ApiDimensions(
      width     = node.size.width,
      height    = node.size.height,
      positionX = node.positionOnScreen.x,
      positionY = node.positionOnScreen.y
    ),
    boundsInRoot = Bounds(
      top = node.boundsInWindow.top,
      bottom = node.boundsInWindow.bottom,
      left = node.boundsInWindow.left,
      right = node.boundsInWindow.right
    ),
    children      = children
  )
}

private fun displayedTextValues(node: ApiSemanticsNode): List<String> {
  val direct = buildList {
    node.editableText?.takeIf { it.isNotBlank() }?.let { add(it) }
    node.text?.filter { it.isNotBlank() }?.let { addAll(it) }
  }
  // Own text wins: children are searched only when this node has no non-blank editable or display
  // text, so a node showing "OK" contributes just "OK", not its children's text.
  return if (direct.isNotEmpty()) direct else node.children.flatMap(::displayedTextValues)
}
