/*
 * Builds a text key for a frame from the content fingerprints of its node and accessibility roots,
 * plus the primary root index.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.contentFingerprint

fun ApiUiFrameData.sendFingerprint(): String = buildString {
    append("ui=")
    append(node?.contentFingerprint().orEmpty())
    append("|primaryAccessibilityRootIndex=<")
    append(primaryAccessibilityRootIndex?.toString() ?: "null")
    append('>')
    append("|accessibility=")
    // A null root list adds nothing after the label, the same as an empty list.
    accessibilityTreeRoots?.joinTo(this, separator = "#") { root ->
        root.contentFingerprint()
    }
}
