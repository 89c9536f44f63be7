/*
 * Unit tests for the tree helpers, run on small hand-built nodes. They cover ordering and folding
 * native roots and handing Compose window roots to View containers. They also cover picking
 * distinct window roots, choosing the current UI tree, and the send fingerprint of a frame.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiDimensions
import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.entity.Bounds
import ai.tellavo.recordercore.models.entity.UiNodeType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TreeHelpersTest {
    private fun view(packageName: String?, bounds: Bounds? = null) =
        ApiUiNode(uiNodeType = UiNodeType.View, packageName = packageName, bounds = bounds)

    /**
     * Builds a root 100 wide placed at y = top, with bottom setting only the height; for example,
     * 10 and 200 give a height of 190.
     */
    private fun composeRoot(tag: String, top: Float, bottom: Float) =
        ApiSemanticsNode(testTag = tag, dimensions = ApiDimensions(100, (bottom - top).toInt(), 0f, top))

    @Test
    fun `roots are ordered app first and folded under one native root`() {
        val system = view("com.android.systemui")
        val app = view("com.example")
        val other = view("com.other")
        // The app's package moves to the front and the others keep their order; with no package
        // the list is unchanged.
        assertEquals(listOf(app, system, other), orderRootsAppFirst(listOf(system, app, other), "com.example"))
        assertEquals(listOf(system, app), orderRootsAppFirst(listOf(system, app), null))
        assertTrue(accessibilityVisibility(true))
        assertFalse(accessibilityVisibility(false))

        // Two roots fold under a synthetic native root that becomes their parent; a single root
        // comes back as it is, and an empty list gives null.
        val folded = listOf(system, app).foldToNativeUiNode()!!
        assertEquals(SYNTHETIC_NATIVE_ROOT_CLASS_NAME, folded.className)
        assertSame(folded, app.parent)
        assertSame(app, listOf(app).foldToNativeUiNode())
        assertNull(emptyList<ApiUiNode>().foldToNativeUiNode())
    }

    @Test
    fun `each container takes the closest root lying inside it, once`() {
        val full = composeRoot("full", 0f, 200f)
        val inset = composeRoot("inset", 10f, 200f)
        val pool = ComposeWindowRootPool(listOf(inset, full))
        val container = view(null, Bounds(top = 0f, bottom = 200f, left = 0f, right = 100f))
        // Both roots lie inside the 0..200 container. full, whose top matches the container's, is
        // taken first although listed second. inset comes next and then nothing, since each root
        // is handed out once.
        assertSame(full, pool.takeFor(container))
        assertSame(inset, pool.takeFor(container))
        assertNull(pool.takeFor(container))
        // A container without bounds gets no root, and neither does a 100 by 100 container, which
        // the 200-tall root does not fit in.
        assertNull(ComposeWindowRootPool(listOf(full)).takeFor(view(null)))
        assertNull(ComposeWindowRootPool(listOf(full)).takeFor(view(null, Bounds(0f, 100f, 0f, 100f))))
    }

    @Test
    fun `window roots are distinct, in order, and the current tree prefers hybrid then Compose`() {
        // Trace: 1 is the first root, and the discovered 1 repeats it. 2 is added, 3 fails
        // canIncludeDiscoveredRoot, and 12 equals 2 under the mod-10 comparison. The trailing 4 is
        // added, giving 1, 2, 4.
        assertEquals(
            listOf(1, 2, 4),
            selectDistinctWindowRoots(1, listOf(1, 2, 3, 12), 4, canIncludeDiscoveredRoot = { it != 3 }) { a, b -> a % 10 == b % 10 }
        )
        // The content child is used when the lookup finds one, otherwise the root.
        assertEquals("root", selectFirstContentChildOrRoot("root", "content") { null })
        assertEquals("child", selectFirstContentChildOrRoot("root", "content") { "child" })

        val hybrid = view("h")
        val roots = listOf(view("a"), view("b"))
        // A hybrid tree wins over Compose roots; without it the Compose root is used and no
        // accessibility root index is set.
        assertSame(hybrid, selectCurrentUiTree(hybrid, listOf(composeRoot("c", 0f, 1f)), roots, "b").apiUiNode)
        val compose = selectCurrentUiTree(null, listOf(composeRoot("c", 0f, 1f)), roots, "b")
        assertEquals("c", compose.apiUiNode!!.testTag)
        assertNull(compose.primaryAccessibilityRootIndex)
        // With neither, the index is that of the root whose package is "b", here 1; no matching
        // package gives null.
        assertEquals(CurrentUiTreeSelection(null, 1), selectCurrentUiTree(null, emptyList(), roots, "b"))
        assertEquals(CurrentUiTreeSelection(null, null), selectCurrentUiTree(null, emptyList(), roots, "z"))
    }

    @Test
    fun `the send fingerprint tells a null index and changed roots apart`() {
        val frame = ApiUiFrameData(1L, "d", null, view("a"), accessibilityTreeRoots = listOf(view("x")))
        // A null index is written as <null>, so it differs from index 0. Timestamp and screenshot
        // leave the fingerprint unchanged, while the index and the accessibility roots change it.
        assertTrue("|primaryAccessibilityRootIndex=<null>|" in frame.sendFingerprint())
        assertEquals(frame.sendFingerprint(), frame.copy(timestamp = 2L, screenshotBase64 = "png").sendFingerprint())
        assertFalse(frame.sendFingerprint() == frame.copy(primaryAccessibilityRootIndex = 0).sendFingerprint())
        assertFalse(frame.sendFingerprint() == frame.copy(accessibilityTreeRoots = listOf(view("y"))).sendFingerprint())
    }
}
