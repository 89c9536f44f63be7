package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiUiNode

/**
 * Moves the first root whose packageName equals [targetPackage] to the front,
 * keeping the remaining roots in their original order.
 */
public fun orderRootsAppFirst(
  roots: List<ApiUiNode>,
  targetPackage: String?
): List<ApiUiNode> {
  // Fewer than two roots, or no package to match, leaves nothing to reorder.
  if (targetPackage == null || roots.size < 2) return roots
  val appIndex = roots.indexOfFirst { root -> root.packageName == targetPackage }
  // -1 means no match and 0 means already first; both return the input list unchanged.
  if (appIndex <= 0) return roots
  return buildList(roots.size) {
    add(roots[appIndex])
    roots.forEachIndexed { index, root ->
      if (index != appIndex) add(root)
    }
  }
}
