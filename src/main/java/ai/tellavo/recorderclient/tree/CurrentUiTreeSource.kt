/*
 * Picks the current UI tree by priority: a non-null hybrid tree first, then a tree built from the
 * Compose roots by foldToApiUiNode, and only when both are absent, no tree but the index of the
 * accessibility root whose package matches targetPackage.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiNode

internal fun selectCurrentUiTree(
    hybridTree: ApiUiNode?,
    composeRootNodes: List<ApiSemanticsNode>,
    accessibilityRoots: List<ApiUiNode>,
    targetPackage: String?,
): CurrentUiTreeSelection {
    if (hybridTree != null) {
        return CurrentUiTreeSelection(apiUiNode = hybridTree, primaryAccessibilityRootIndex = null)
    }

    val composeTree = composeRootNodes.foldToApiUiNode()
    if (composeTree != null) {
        return CurrentUiTreeSelection(apiUiNode = composeTree, primaryAccessibilityRootIndex = null)
    }

    // Without a hybrid or Compose tree, point at the accessibility root of the target package, if any.
    val primaryRootIndex = targetPackage
        ?.let { target -> accessibilityRoots.indexOfFirst { root -> root.packageName == target } }
        ?.takeIf { index -> index >= 0 }

    // The index is null when targetPackage is null or no root matches, because indexOfFirst
    // returns -1 and takeIf drops it.
    return CurrentUiTreeSelection(
        apiUiNode = null,
        primaryAccessibilityRootIndex = primaryRootIndex,
    )
}
