/*
 * Collects a node's non-blank text values: editable text first, then each Text entry in its order,
 * with blanks dropped and an empty list when none exist.
 */
package ai.tellavo.recorderclient.utils

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

fun SemanticsNode.directTextValues(): List<String> {
    val result = mutableListOf<String>()

    config.getOrNull(SemanticsProperties.EditableText)?.text
        ?.takeIf { it.isNotBlank() }
        ?.let(result::add)

    config.getOrNull(SemanticsProperties.Text)
        ?.map { it.text }
        ?.filter { it.isNotBlank() }
        ?.let(result::addAll)

    return result
}
