/*
 * Checks the recorder's Compose matchers and assertions against composed UI: the first test finds
 * ExampleUi nodes by role, bounds and displayed text and runs the assertions both on node
 * interactions and on bare matchers, and the second pins down which text counts as displayed text.
 */
package ai.tellavo.recorderclient

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.atiurin.ultron.core.compose.ComposeTestContainer
import example.ExampleUi
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComposeMatchersTest {
    @Test
    fun `matchers find nodes and the interaction assertions pass or throw`() = runComposeUiTest {
        setContent { ExampleUi() }
        ComposeTestContainer.init(this)
        // The counter is ExampleUi's only node with the Button role.
        onNode(hasRole(Role.Button)).assertTextEquals("Count: 0")
        val bounds = onNodeWithTag("counter").fetchSemanticsNode().boundsInWindow
        // The top is moved half a pixel and still matches, so hasBounds tolerates at least 0.5 px
        // of difference.
        onNode(hasBounds(bounds.left.toDouble(), bounds.top + 0.5, bounds.right.toDouble(), bounds.bottom.toDouble()))
            .assertTextEquals("Count: 0")
        onNode(hasDisplayedTextExactly("Picked: none")).assert(hasTestTag("picked"))

        // Called on a matcher rather than on a node interaction.
        hasTestTag("picked").assertDisplayedTextEquals("Picked: none")
        onNodeWithTag("field").assertEditableValueEquals("")
        // A mismatched editable value throws AssertionError rather than returning false.
        assertThrows(AssertionError::class.java) { hasTestTag("field").assertEditableValueEquals("x") }
    }

    @Test
    fun `displayed text is the direct text, else one descendant, else all descendants in order`() = runComposeUiTest {
        setContent {
            Column {
                // The node's own text wins over the child's "Inner".
                Box(Modifier.testTag("direct").semantics { text = AnnotatedString("Direct") }) { BasicText("Inner") }
                Box(Modifier.testTag("one")) { BasicText("Only") }
                // Two text children count together, in layout order.
                Row(Modifier.testTag("several")) {
                    BasicText("A")
                    BasicText("B")
                }
                Box(Modifier.testTag("none").size(4.dp))
            }
        }
        fun matches(tag: String, vararg expected: String) =
            hasDisplayedTextExactly(*expected).matches(onNodeWithTag(tag).fetchSemanticsNode())

        assertTrue(matches("direct", "Direct"))
        assertFalse(matches("direct", "Inner"))
        assertTrue(matches("one", "Only"))
        assertTrue(matches("several", "A", "B"))
        assertFalse(matches("several", "B", "A"))
        assertFalse(matches("several", "A"))
        // No text at all matches an empty expected list, but not a single empty string.
        assertTrue(matches("none"))
        assertFalse(matches("none", ""))

        val failure = assertThrows(AssertionError::class.java) { onNodeWithTag("several").assertDisplayedTextEquals("A") }
        // The failure message suggests the full list of texts the node shows.
        assertTrue("Suggested robust assertion: assertDisplayedTextEquals(\"A\", \"B\")" in failure.message!!, failure.message)
    }
}
