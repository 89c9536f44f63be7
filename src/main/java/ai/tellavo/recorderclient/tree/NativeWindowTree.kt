/*
 * Combines window roots into one native tree: selectDistinctWindowRoots orders the candidate roots
 * and drops duplicates, and foldToNativeUiNode turns the resulting list into one node.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.entity.UiNodeType

internal const val SYNTHETIC_NATIVE_ROOT_CLASS_NAME = "AndroidWindowRoots"

/**
 * The order is primary, then discovered roots that pass canIncludeDiscoveredRoot, then fallback;
 * nulls and roots matching an earlier entry are skipped, so primary A, discovered [A, B] and
 * fallback B give [A, B].
 */
internal fun <T> selectDistinctWindowRoots(
    primaryRoot: T?,
    discoveredRoots: List<T>,
    fallbackRoot: T?,
    canIncludeDiscoveredRoot: (T) -> Boolean = { true },
    isSameRoot: (T, T) -> Boolean,
): List<T> =
    buildList {
        fun addIfDistinct(candidate: T?) {
            if (candidate != null && none { existing -> isSameRoot(existing, candidate) }) add(candidate)
        }

        addIfDistinct(primaryRoot)
        discoveredRoots
            .filter(canIncludeDiscoveredRoot)
            .forEach(::addIfDistinct)
        addIfDistinct(fallbackRoot)
    }

internal fun List<ApiUiNode>.foldToNativeUiNode(): ApiUiNode? {
    if (isEmpty()) return null
    // A single root is returned unchanged, with no synthetic wrapper.
    if (size == 1) return single()

    // Several window roots are wrapped in one synthetic container node.
    val root = ApiUiNode(
        uiNodeType = UiNodeType.View,
        className = SYNTHETIC_NATIVE_ROOT_CLASS_NAME,
        children = toList(),
    )
    // This changes the parent of the given nodes themselves, so callers see them re-parented.
    root.children.forEach { it.parent = root }
    return root
}
