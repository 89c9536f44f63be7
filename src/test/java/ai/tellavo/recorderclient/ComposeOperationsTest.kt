/*
 * Drives the OperationExecutor from provideOperationExecutor against ExampleUi and checks both the
 * UI effect of each command and the CommandResponse it returns. The tests expect problems to come
 * back as a response with success false and a details message, not as a thrown error; assertFailed
 * matches that message by substring. Cases cover plain actions and assertions, the list-item forms
 * that address a LazyColumn row and a child inside it, and context, combined, bounds and Undefined
 * locators.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.locator.ComposeLocator
import ai.tellavo.recordercore.models.locator.ViewLocator
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import com.atiurin.ultron.core.compose.ComposeTestContainer
import example.ExampleUi
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ComposeOperationsTest {
    /**
     * Tag of the LazyColumn of 40 rows, used as the list locator for scrolling and list-item
     * commands.
     */
    private val list = tag("list")

    private fun tag(value: String) = ComposeLocator.TestTagLocator(value)
    private fun action(type: CommandType, text: String? = null) = CommandData.Action(type, text)
    private fun assertion(type: CommandType, expected: String? = null) = CommandData.Assertion(type, expected)

    /**
     * Passes details as the failure message, so a failed run shows the executor's reason.
     */
    private fun assertSucceeded(response: CommandResponse) = assertTrue(response.success, response.details)

    private fun assertFailed(response: CommandResponse, message: String) {
        assertFalse(response.success)
        assertTrue(message in response.details.orEmpty(), response.details)
    }

    /**
     * Each test composes a fresh ExampleUi and registers it with ComposeTestContainer before
     * asking for the executor, so counts start at zero.
     */
    private fun onExampleUi(block: ComposeUiTest.(OperationExecutor) -> Unit) = runComposeUiTest {
        setContent { ExampleUi() }
        ComposeTestContainer.init(this)
        block(provideOperationExecutor())
    }

    @Test
    fun `actions change the UI and bad commands answer a failed response`() = onExampleUi { executor ->
        assertSucceeded(executor.performAction(tag("counter"), action(CommandType.CLICK)))
        // Both clicks land, the second at the top-left point, so the counter reads 2.
        assertSucceeded(executor.performAction(tag("counter"), action(CommandType.CLICK_CUSTOM, "TOP_LEFT")))
        onNodeWithTag("counter").assertTextEquals("Count: 2")

        assertSucceeded(executor.performAction(tag("field"), action(CommandType.INPUT_TEXT, "abc")))
        onNodeWithTag("field").assertTextEquals("abc")
        // REPLACE_TEXT leaves "xyz", not "abcxyz", while INPUT_TEXT on the empty field gave "abc".
        assertSucceeded(executor.performAction(tag("field"), action(CommandType.REPLACE_TEXT, "xyz")))
        onNodeWithTag("field").assertTextEquals("xyz")
        assertSucceeded(executor.performAction(tag("field"), action(CommandType.CLEAR_TEXT)))
        onNodeWithTag("field").assertTextEquals("")

        // The text is parsed as the index; row 30 lies outside the 120 dp list until scrolled.
        assertSucceeded(executor.performAction(list, action(CommandType.SCROLL_TO_INDEX, "30")))
        onNodeWithTag("row30").assertIsDisplayed()

        assertFailed(executor.performAction(tag("field"), action(CommandType.INPUT_TEXT)), "Text is required for INPUT_TEXT")
        // A non-integer index such as "3.5" is rejected, not rounded.
        assertFailed(executor.performAction(list, action(CommandType.SCROLL_TO_INDEX, "3.5")), "Valid integer index")
        // An assertion type sent as an action is refused.
        assertFailed(executor.performAction(tag("counter"), action(CommandType.IS_DISPLAYED)), "Unknown action type")
        assertFailed(executor.performAction(ComposeLocator.RoleLocator("Image"), action(CommandType.CLICK)), "Unsupported role: Image")
        assertFailed(executor.performAction(ComposeLocator.Undefined, action(CommandType.CLICK)), "Undefined locator")
        // View locators are refused for actions here.
        assertFailed(executor.performAction(ViewLocator.TextLocator("x"), action(CommandType.CLICK)), "View actions are not supported")
    }

    @Test
    fun `assertions answer success when true and the matcher's message when false`() = onExampleUi { executor ->
        assertSucceeded(executor.performAssertion(tag("counter"), assertion(CommandType.HAS_TEXT, "Count: 0")))
        assertFailed(
            executor.performAssertion(tag("counter"), assertion(CommandType.HAS_TEXT, "Count: 5")),
            "Tellavo displayed text assertion failed"
        )
        // Typed text gives the field a value for VALUE_EQUALS to compare.
        executor.performAction(tag("field"), action(CommandType.INPUT_TEXT, "abc"))
        assertSucceeded(executor.performAssertion(tag("field"), assertion(CommandType.VALUE_EQUALS, "abc")))
        assertFailed(
            executor.performAssertion(tag("field"), assertion(CommandType.VALUE_EQUALS, "abd")),
            "Tellavo editable value assertion failed"
        )
        assertSucceeded(executor.performAssertion(tag("row0"), assertion(CommandType.IS_DISPLAYED)))
        // Row 39 is not shown while the list sits at its top, and the details name its tag.
        assertFailed(executor.performAssertion(tag("row39"), assertion(CommandType.IS_DISPLAYED)), "row39")
        // HAS_TEXT needs an expected value.
        assertFailed(executor.performAssertion(tag("counter"), assertion(CommandType.HAS_TEXT)), "Expected value is required")
    }

    @Test
    fun `list item and list item child commands reach their row`() = onExampleUi { executor ->
        assertSucceeded(executor.performListItemChildAction(list, tag("row5"), tag("pick"), action(CommandType.CLICK)))
        onNodeWithTag("picked").assertTextEquals("Picked: 5")
        // A far row is scrolled to first; its right edge is the row's Pick.
        assertSucceeded(executor.performListItemAction(list, tag("row30"), action(CommandType.CLICK_CUSTOM, "CENTER_RIGHT")))
        onNodeWithTag("picked").assertTextEquals("Picked: 30")

        assertSucceeded(executor.performListItemAssertion(list, tag("row30"), assertion(CommandType.IS_DISPLAYED)))
        // HAS_TEXT on a row compares against all its descendant texts together, ["Row 30",
        // "Pick"], so "Row 30" alone fails.
        assertFailed(
            executor.performListItemAssertion(list, tag("row30"), assertion(CommandType.HAS_TEXT, "Row 30")),
            "Descendant text found: [\"Row 30\", \"Pick\"]"
        )
        assertSucceeded(executor.performListItemChildAssertion(list, tag("row30"), tag("pick"), assertion(CommandType.HAS_TEXT, "Pick")))
        // The Pick label has no editable text, so its actual value is null.
        assertFailed(
            executor.performListItemChildAssertion(list, tag("row30"), tag("pick"), assertion(CommandType.VALUE_EQUALS, "Pick")),
            "Actual EditableText/InputText: null"
        )
    }

    @Test
    fun `context, combined, bounds and undefined locators resolve as the matcher rules say`() = onExampleUi { executor ->
        val pick = tag("pick")
        // Matches the Pick whose sibling shows "Row 4", so row 4's child is clicked.
        val sibling = ComposeLocator.SiblingContextLocator(pick, ComposeLocator.TextLocator("Row 4"))
        assertSucceeded(executor.performAction(sibling, action(CommandType.CLICK)))
        onNodeWithTag("picked").assertTextEquals("Picked: 4")
        // Matches the Pick inside row3.
        val ancestor = ComposeLocator.AncestorContextLocator(pick, tag("row3"))
        assertSucceeded(executor.performAction(ancestor, action(CommandType.CLICK)))
        onNodeWithTag("picked").assertTextEquals("Picked: 3")

        // The Undefined member is skipped; the tag and the Button role together find the counter.
        val combined = ComposeLocator.CombinedPropertiesLocator(
            listOf(tag("counter"), ComposeLocator.Undefined, ComposeLocator.RoleLocator("Button"))
        )
        assertSucceeded(executor.performAssertion(combined, assertion(CommandType.HAS_CLICK_ACTION)))
        // A list with only Undefined members fails.
        assertFailed(
            executor.performAssertion(ComposeLocator.CombinedPropertiesLocator(listOf(ComposeLocator.Undefined)), assertion(CommandType.EXISTS)),
            "at least one non-Undefined locator"
        )
        // Undefined is allowed as a base, but not as the related locator.
        assertFailed(
            executor.performAssertion(ComposeLocator.ParentContextLocator(pick, ComposeLocator.Undefined), assertion(CommandType.EXISTS)),
            "Undefined locator"
        )

        val bounds = onNodeWithTag("counter").fetchSemanticsNode().boundsInWindow
        // Built from the counter's window bounds, it finds the counter; the count reads 1 because
        // each test starts fresh.
        val boundsLocator = ComposeLocator.BoundsLocator(bounds.left, bounds.top, bounds.right, bounds.bottom)
        assertSucceeded(executor.performAction(boundsLocator, action(CommandType.CLICK)))
        onNodeWithTag("counter").assertTextEquals("Count: 1")
    }
}
