/*
 * Feeds hand-written JSON to RecorderWebSocketProtocol and checks what comes back: which request
 * shape is chosen, how each locator family and command data kind decodes, which inputs are
 * rejected and with what message, how a request id is recovered from a bad payload, and how
 * responses are encoded. locatorOf wraps a single locator in a one-target click request and
 * unwraps the parsed locator, so locator cases need no full request.
 */
package ai.tellavo.recorderclient.internal

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.locator.ComposeLocator
import ai.tellavo.recordercore.models.locator.UiAutomatorLocator
import ai.tellavo.recordercore.models.locator.ViewLocator
import ai.tellavo.recordercore.models.locator.WebLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecorderWebSocketProtocolTest {
    private val tag = """{"kind":"ComposeTestTagLocator","value":"t"}"""
    private val click = """{"kind":"Action","type":"CLICK","text":"TOP_LEFT"}"""

    private fun locatorOf(locatorJson: String) =
        (RecorderWebSocketProtocol.parseCommandPayload("""{"locator":$locatorJson,"data":$click}""") as ParsedCommandPayload.Single)
            .request.locator

    /**
     * Passes only when parsing throws IllegalStateException whose message contains expected; the
     * actual message is shown on failure.
     */
    private fun assertRejected(message: String, expected: String) {
        val error = assertThrows(IllegalStateException::class.java) { RecorderWebSocketProtocol.parseCommandPayload(message) }
        assertTrue(expected in error.message.orEmpty(), error.message)
    }

    @Test
    fun `the three request shapes are told apart, the child shape first`() {
        val single = RecorderWebSocketProtocol.parseCommandPayload("""{"requestId":"a","locator":$tag,"data":$click}""")
        assertEquals("a", single.requestId)
        assertEquals(CommandData.Action(CommandType.CLICK, "TOP_LEFT"), single.commandData)
        // A click counts as mutating; the assertion below does not.
        assertTrue(single.isMutatingAction)

        // The data kind here carries a dotted prefix and still decodes as an Assertion.
        val item = RecorderWebSocketProtocol.parseCommandPayload(
            """{"listLocator":$tag,"itemLocator":$tag,"data":{"kind":"x.y.Assertion","type":"HAS_TEXT","expectedValue":"v"}}"""
        )
        assertTrue(item is ParsedCommandPayload.ListItem)
        assertEquals(CommandData.Assertion(CommandType.HAS_TEXT, "v"), item.commandData)
        assertFalse(item.isMutatingAction)

        // All three locators are present, yet the result is ListItemChild, so the child shape has
        // to be tried before the list-item shape; with no requestId field the id is null.
        val child = RecorderWebSocketProtocol.parseCommandPayload(
            """{"listLocator":$tag,"itemLocator":$tag,"itemChildLocator":$tag,"data":$click}"""
        )
        assertTrue(child is ParsedCommandPayload.ListItemChild)
        assertNull(child.requestId)
    }

    @Test
    fun `each locator family parses, and nested locators stay in their family`() {
        // Coordinates decode from JSON numbers and numeric strings alike: "2.5" becomes 2.5f.
        assertEquals(
            ComposeLocator.SiblingContextLocator(ComposeLocator.Undefined, ComposeLocator.BoundsLocator(1f, 2.5f, 3f, 4f)),
            locatorOf(
                """{"kind":"ComposeSiblingContextLocator","baseLocator":{"kind":"ComposeUndefined"},
                   "siblingLocator":{"kind":"ComposeBoundsLocator","left":1,"top":"2.5","right":3,"bottom":4}}"""
            )
        )
        // A View base locator may be null, and the string "42" decodes to the Int 42; the fields
        // the JSON leaves out take the values written in the expected object.
        assertEquals(
            ViewLocator.ParentContextLocator(null, ViewLocator.ResourceIdLocator("ok", 42, null, "id", "ok")),
            locatorOf(
                """{"kind":"ViewParentContextLocator","baseLocator":null,
                   "parentLocator":{"kind":"ViewResourceIdLocator","resourceIdName":"ok","resourceId":"42"}}"""
            )
        )
        assertEquals(
            UiAutomatorLocator.CombinedPropertiesLocator(listOf(UiAutomatorLocator.ResId("p", "n"), UiAutomatorLocator.Text("t"))),
            locatorOf(
                """{"kind":"UiAutomatorCombinedPropertiesLocator","locators":[
                   {"kind":"UiAutomatorResId","packageName":"p","resourceIdName":"n"},{"kind":"UiAutomatorText","value":"t"}]}"""
            )
        )
        assertEquals(WebLocator.WebNode("n1", null), locatorOf("""{"kind":"WebNode","nodeId":"n1"}"""))

        // A Compose tag locator nested in a View combined locator is rejected, since nested
        // locators must stay in the outer family.
        assertRejected(
            """{"locator":{"kind":"ViewCombinedPropertiesLocator","locators":[$tag]},"data":$click}""",
            "Expected ViewLocator"
        )
        // Unlike the View case above, a Compose parent context requires baseLocator.
        assertRejected("""{"locator":{"kind":"ComposeParentContextLocator","parentLocator":$tag},"data":$click}""", "Missing object field: baseLocator")
        assertRejected("""{"locator":{"kind":"Nope"},"data":$click}""", "Unsupported locator kind: Nope")
        // Command types match case-sensitively, so lowercase click is refused.
        assertRejected("""{"locator":$tag,"data":{"kind":"Action","type":"click"}}""", "Unsupported command type: click")
        assertRejected("""{"locator":$tag,"data":{"kind":"Query","type":"CLICK"}}""", "Unsupported command data kind: Query")
    }

    @Test
    fun `the request id survives a malformed payload, and null fields stay off the response`() {
        // requestId is still read although the locator is an empty object that would not parse.
        assertEquals("r9", RecorderWebSocketProtocol.extractRequestId("""{"requestId":"r9","locator":{}}"""))
        // A requestId that is not a string, or text that is not JSON, gives null instead of
        // throwing.
        assertNull(RecorderWebSocketProtocol.extractRequestId("""{"requestId":{"a":1}}"""))
        assertNull(RecorderWebSocketProtocol.extractRequestId("not json"))

        // Null fields are left out of the encoded response, and the remaining fields appear in
        // constructor order.
        assertEquals("""{"success":false}""", RecorderWebSocketProtocol.encodeResponse(CommandResponse(false)))
        assertEquals(
            """{"success":true,"details":"d","requestId":"r","frameSeq":7,"treeChanged":false,"settled":true}""",
            RecorderWebSocketProtocol.encodeResponse(CommandResponse(true, "d", "r", 7, false, true))
        )
    }
}
