/*
 * Runs ExampleUi in a Compose UI test and checks the captured semantics tree end to end. It covers
 * node text and where that text came from. Folding the roots gives one Compose node that survives
 * a round trip through the wire JSON. The content fingerprint holds still until a click changes
 * the counter, and the screenshot decodes to PNG bytes.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recorderclient.ui.getScreenBase64
import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.contentFingerprint
import ai.tellavo.recordercore.models.entity.TextSource
import ai.tellavo.recordercore.models.entity.UiNodeType
import ai.tellavo.recordercore.serialization.getRecorderWireJson
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.atiurin.ultron.core.compose.ComposeTestContainer
import example.ExampleUi
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class ComposeTreeCaptureTest {
    /**
     * Flattens the forest depth-first, each parent before its children.
     */
    private fun List<ApiSemanticsNode>.allNodes(): List<ApiSemanticsNode> = flatMap { listOf(it) + it.children.allNodes() }

    @Test
    fun `the captured tree folds into one node, fingerprints its content and has a screenshot`() = runComposeUiTest {
        setContent { ExampleUi() }
        // Registers this test in the stub container before any capture runs.
        ComposeTestContainer.init(this)
        val roots = getComposeTreeWithHierarchy()
        val nodes = roots.allNodes()
        val counter = nodes.first { it.testTag == "counter" }
        assertEquals(listOf("Count: 0"), counter.text)
        // The counter's text is gathered from its descendants, hence MERGED_FROM_DESCENDANTS.
        assertEquals(TextSource.MERGED_FROM_DESCENDANTS, counter.textSource)
        assertNotNull(counter.boundsInRoot)
        assertEquals("", nodes.first { it.testTag == "field" }.editableText)
        assertEquals(TextSource.DESCENDANT, nodes.first { it.testTag == "row0" }.textSource)

        val node = roots.foldToApiUiNode()!!
        assertEquals(UiNodeType.Compose, node.uiNodeType)
        val frame = ApiUiFrameData(1L, "d", null, node, frameSeq = 3L)
        val wire = getRecorderWireJson()
        assertEquals(frame, wire.decodeFromString(ApiUiFrameData.serializer(), wire.encodeToString(ApiUiFrameData.serializer(), frame)))
        // Two roots fold under a node with the synthetic Compose root class name.
        assertEquals(SYNTHETIC_COMPOSE_ROOT_CLASS_NAME, (roots + roots).foldToApiUiNode()!!.className)

        val before = contentFingerprint(roots)
        // Capturing again without changes gives the same fingerprint, which the click below must
        // then change.
        assertEquals(before, contentFingerprint(getComposeTreeWithHierarchy()))
        onNodeWithTag("counter").performClick()
        assertNotEquals(before, contentFingerprint(getComposeTreeWithHierarchy()))

        val png = Base64.getDecoder().decode(getScreenBase64())
        // The first four bytes are the PNG signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
    }
}
