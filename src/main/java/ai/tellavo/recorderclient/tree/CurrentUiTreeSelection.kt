/*
 * Holds the chosen UI tree, or else an index into the accessibility roots.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiUiNode

internal data class CurrentUiTreeSelection(
    val apiUiNode: ApiUiNode?,
    val primaryAccessibilityRootIndex: Int?,
)
