package ai.tellavo.recorderclient

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import com.atiurin.ultron.core.compose.list.UltronComposeListItem
import com.atiurin.ultron.core.compose.nodeinteraction.UltronComposeSemanticsNodeInteraction
import com.atiurin.ultron.core.compose.operation.ComposeOperationType
import com.atiurin.ultron.core.compose.operation.UltronComposeOperationParams
import kotlin.math.abs

fun hasRole(role: Role): SemanticsMatcher {
    return SemanticsMatcher.expectValue(SemanticsProperties.Role, role)
}

fun hasBounds(left: Double, top: Double, right: Double, bottom: Double): SemanticsMatcher {
    return SemanticsMatcher(
        description = "Bounds(left=$left, top=$top, right=$right, bottom=$bottom)"
    ) { node ->
        val actual = node.boundsInWindow
        // The tolerance is inclusive and applies to each edge separately, in window pixels. It
        // absorbs rounding, since the Double arguments are narrowed to Float.
        val tolerance = 1f

        abs(actual.left - left.toFloat()) <= tolerance &&
                abs(actual.top - top.toFloat()) <= tolerance &&
                abs(actual.right - right.toFloat()) <= tolerance &&
                abs(actual.bottom - bottom.toFloat()) <= tolerance
    }
}

fun SemanticsMatcher.assertDisplayedTextEquals(
    vararg expected: String,
): UltronComposeSemanticsNodeInteraction {
    return UltronComposeSemanticsNodeInteraction(this)
        .assertDisplayedTextEquals(*expected)
}

fun UltronComposeListItem.assertDisplayedTextEquals(
    vararg expected: String,
): UltronComposeListItem {
    // The item itself is returned so calls can be chained on the list item.
    itemUltronComposeInteraction.assertDisplayedTextEquals(*expected)
    return this
}

fun UltronComposeSemanticsNodeInteraction.assertDisplayedTextEquals(
    vararg expected: String,
): UltronComposeSemanticsNodeInteraction {
    perform(
        params = UltronComposeOperationParams(
            "Assert displayed text of '${elementInfo.name}'",
            "Compose assertDisplayedTextEquals '${expected.toList()}' during $timeoutMs ms",
            ComposeOperationType.TEXT_EQUALS,
        ),
    ) {
        // The AssertionError thrown by the inner check is how perform sees the failure of this
        // operation.
        it.assertDisplayedTextEquals(*expected)
    }

    return this
}

/**
 * Asserts the displayed text of the selected node.
 *
 * Direct `Text` / `EditableText` on the node is checked first; when the node
 * has none, the text of its descendant nodes is used instead (see
 * [resolveDisplayedText]). On failure a diagnostic message lists the text found.
 */
fun SemanticsNodeInteraction.assertDisplayedTextEquals(
    vararg expected: String,
): SemanticsNodeInteraction {
    val expectedList = expected.toList()
    // This throws with the given message if the interaction does not resolve to a node.
    val node = fetchSemanticsNode(
        errorMessageOnFail = "Failed to assert displayed text.",
    )

    val resolved = resolveDisplayedText(node, expectedList)
    if (!resolved.matches) {
        throw AssertionError(
            failureMessage(
                resolved = resolved,
                expected = expectedList,
            )
        )
    }

    return this
}

fun hasDisplayedTextExactly(
    vararg expected: String,
): SemanticsMatcher {
    val expectedList = expected.toList()

    return SemanticsMatcher(
        description = "DisplayedText = [${expected.joinToString(",")}]",
    ) { node ->
        resolveDisplayedText(node, expectedList).matches
    }
}

fun SemanticsMatcher.assertEditableValueEquals(
    expected: String,
): UltronComposeSemanticsNodeInteraction {
    return UltronComposeSemanticsNodeInteraction(this)
        .assertEditableValueEquals(expected)
}

fun UltronComposeListItem.assertEditableValueEquals(
    expected: String,
): UltronComposeListItem {
    itemUltronComposeInteraction.assertEditableValueEquals(expected)
    return this
}

fun UltronComposeSemanticsNodeInteraction.assertEditableValueEquals(
    expected: String,
): UltronComposeSemanticsNodeInteraction {
    perform(
        params = UltronComposeOperationParams(
            "Assert editable value of '${elementInfo.name}'",
            "Compose assertEditableValueEquals '$expected' during $timeoutMs ms",
            ComposeOperationType.VALUE_EQUALS,
        ),
    ) {
        // The AssertionError thrown by the inner check is how perform sees the failure of this
        // operation.
        it.assertEditableValueEquals(expected)
    }

    return this
}

fun SemanticsNodeInteraction.assertEditableValueEquals(
    expected: String,
): SemanticsNodeInteraction {
    val node = fetchSemanticsNode(
        errorMessageOnFail = "Failed to assert editable value.",
    )

    // The result is null when the node has neither property. Null never equals expected, and the
    // message reports it as null.
    val actualValue = editableValue(node)
    if (actualValue != expected) {
        throw AssertionError(
            buildString {
                appendLine("Tellavo editable value assertion failed.")
                // The literal form makes quotes and surrounding whitespace visible in the message.
                appendLine("Expected value: ${expected.toKotlinStringLiteral()}")
                appendLine(
                    "Actual EditableText/InputText: ${
                        actualValue?.toKotlinStringLiteral() ?: "null"
                    }"
                )
                appendLine(
                    "This assertion checks Compose EditableText/InputText, not StateDescription."
                )
            }.trimEnd(),
        )
    }

    return this
}

/**
 * Resolver for displayed text.
 *
 * 1. If the node has direct text (`Text` / `EditableText`), only that text
 *    is compared with expected; descendants are ignored.
 *
 * 2. If there is no direct text and exactly one descendant text node exists,
 *    that node's text must match expected.
 *
 * 3. If multiple descendant text nodes exist, they match only when the
 *    flattened descendant text (depth-first order) equals expected exactly.
 *
 * 4. If no text is found anywhere, it matches only an empty expectation.
 */
private fun resolveDisplayedText(
    node: SemanticsNode,
    expected: List<String>,
): DisplayedTextResolution {
    val directText = directTextValues(node)
    // Descendants are collected even when direct text wins, so the failure message can list the
    // text that was ignored.
    val descendantTextNodes = descendantTextNodes(node)

    val matches = when {
        directText.isNotEmpty() -> {
            matchesTextExactly(directText, expected)
        }

        // exactly one descendant text node - it must match
        descendantTextNodes.size == 1 -> {
            matchesTextExactly(
                actual = descendantTextNodes.single(),
                expected = expected,
            )
        }

        // multiple descendant text nodes - only an exact flattened match is allowed
        descendantTextNodes.size > 1 -> {
            // Unlike matchesTextExactly, this comparison is order- and count-sensitive. For
            // example, [["icon"], ["Play"]] flattens to ["icon", "Play"], which matches only that
            // list in that order.
            descendantTextNodes.flatten() == expected
        }

        // no text found anywhere
        else -> {
            // Calling with no arguments asserts that neither the node nor any descendant shows
            // non-blank text.
            expected.isEmpty()
        }
    }

    return DisplayedTextResolution(
        directText = directText,
        descendantTextNodes = descendantTextNodes,
        matches = matches,
    )
}

/**
 * Diagnostic message on failure.
 *
 * Shows:
 * - expected
 * - selected node direct text
 * - descendant text found
 * - a suggested assertion built from the descendant text, when there is some
 */
private fun failureMessage(
    resolved: DisplayedTextResolution,
    expected: List<String>,
): String {
    val allDescendantText = resolved.descendantTextNodes.flatten()

    return buildString {
        appendLine("Tellavo displayed text assertion failed.")
        appendLine("Expected displayed text: ${expected.toQuotedList()}")

        if (resolved.directText.isEmpty()) {
            appendLine("Selected node has no direct Text or EditableText.")
            appendLine("Descendant text found: ${allDescendantText.toQuotedList()}")

            appendLine(
                "Descendant fallback is valid only when one descendant text node matches expected, " +
                        "or the descendant text list exactly matches expected."
            )

            // A suggestion is given only when there is descendant text to build it from.
            if (allDescendantText.isNotEmpty()) {
                appendLine(
                    "Suggested robust assertion: " +
                            "assertDisplayedTextEquals(${allDescendantText.joinToString(", ") { it.toKotlinStringLiteral() }})"
                )
            }
        } else {
            appendLine("Selected node direct text: ${resolved.directText.toQuotedList()}")

            if (allDescendantText.isNotEmpty()) {
                appendLine("Descendant text found but ignored because direct text exists: ${allDescendantText.toQuotedList()}")
            }
        }
    }.trimEnd()
}

private fun directTextValues(
    node: SemanticsNode,
): List<String> {
    // EditableText comes before Text in the result. Blank values are dropped, so a node whose only
    // text is blank counts as having no direct text and falls through to its descendants.
    return buildList {
        node.config.getOrNull(SemanticsProperties.EditableText)
            ?.text
            ?.takeIf { it.isNotBlank() }
            ?.let(::add)

        node.config.getOrNull(SemanticsProperties.Text)
            ?.map { it.text }
            ?.filter { it.isNotBlank() }
            ?.let(::addAll)
    }
}

/**
 * Editable value of the node: `EditableText` first, then `InputText`.
 * StateDescription is not used.
 */
private fun editableValue(
    node: SemanticsNode,
): String? {
    // Once EditableText is present, InputText is never consulted, even if the text is empty. Blank
    // values are kept here, unlike in directTextValues.
    return node.config.getOrNull(SemanticsProperties.EditableText)
        ?.text
        ?: node.config.getOrNull(SemanticsProperties.InputText)
            ?.text
}

/**
 * Collects text nodes from the semantic descendant hierarchy.
 *
 * Output shape:
 * - each descendant with direct text becomes one entry in result
 * - descendants without direct text are skipped (their own descendants are still visited)
 * - order is depth-first
 *
 * Example:
 *
 * child A:
 *   ["icon"]
 * grandchild A.1:
 *   ["Play"]
 *
 * result:
 *   [["icon"], ["Play"]]
 */
private fun descendantTextNodes(
    node: SemanticsNode,
): List<List<String>> {
    return node.children.flatMap { child ->
        val childDirectText = directTextValues(child)

        buildList {
            if (childDirectText.isNotEmpty()) {
                add(childDirectText)
            }
            // Recursion continues below a child that has text, so a grandchild's text becomes its
            // own entry after its parent's entry.
            addAll(descendantTextNodes(child))
        }
    }
}

/**
 * Strict equality check, ignoring order and duplicates:
 * - all expected values exist
 * - no extra values exist
 *
 * This avoids partial containment matches like:
 * - expected ["Play"]
 * - actual ["Play", "Demo"]
 */
private fun matchesTextExactly(
    actual: List<String>,
    expected: List<String>,
): Boolean {
    // This is set equality. ["Play", "Play"] matches ["Play"], and order is ignored. An empty
    // expected list matches only an empty actual list, because expected.containsAll(actual) fails
    // otherwise.
    return actual.containsAll(expected) && expected.containsAll(actual)
}

private fun List<String>.toQuotedList(): String {
    return joinToString(
        prefix = "[",
        postfix = "]",
    ) { it.toKotlinStringLiteral() }
}

private fun String.toKotlinStringLiteral(): String {
    // Backslashes must be escaped before quotes; otherwise the backslashes added for quotes would
    // be doubled. For example, a"b becomes "a\"b". Only these two characters are escaped.
    return "\"${replace("\\", "\\\\").replace("\"", "\\\"")}\""
}
