/*
 * Stand-in for Ultron's Compose node interaction, written for this project: Ultron is not served
 * here. It finds its node through ComposeTestContainer and hands every action and assertion on to
 * Compose's own test API, trying again until the operation passes or timeoutMs runs out.
 */
package com.atiurin.ultron.core.compose.nodeinteraction

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertContentDescriptionContains
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelectable
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertIsToggleable
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.text.AnnotatedString
import com.atiurin.ultron.core.compose.ComposeTestContainer
import com.atiurin.ultron.core.compose.operation.UltronComposeOperationParams
import com.atiurin.ultron.core.compose.operation.UltronComposeOperationResult
import com.atiurin.ultron.log.UltronLog

private const val DEFAULT_TIMEOUT_MS = 5_000L
private const val RETRY_INTERVAL_MS = 100L

data class UltronElementInfo(val name: String)

open class UltronComposeSemanticsNodeInteraction(
    val semanticsMatcher: SemanticsMatcher,
    val useUnmergedTree: Boolean = false,
    val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) {
    val elementInfo = UltronElementInfo(semanticsMatcher.description)

    // Without a handler of the caller's, a failed operation throws its last failure.
    private var resultHandler: (UltronComposeOperationResult) -> Unit = { result ->
        if (!result.success) throw result.exceptions.last()
    }

    open fun withResultHandler(handler: (UltronComposeOperationResult) -> Unit): UltronComposeSemanticsNodeInteraction =
        apply { resultHandler = handler }

    /**
     * Looked up anew for each try, so a later try sees the tree as it is then.
     */
    protected open fun semanticsNodeInteraction(): SemanticsNodeInteraction =
        ComposeTestContainer.getProvider().onNode(semanticsMatcher, useUnmergedTree)

    /**
     * Runs block on the node until it passes or timeoutMs runs out, then hands the result to the
     * result handler, once, whichever way it ended.
     */
    fun perform(
        params: UltronComposeOperationParams? = null,
        block: (SemanticsNodeInteraction) -> Unit
    ): UltronComposeSemanticsNodeInteraction {
        params?.let { UltronLog.info(it.description) }
        val exceptions = mutableListOf<Throwable>()
        val deadline = System.currentTimeMillis() + timeoutMs
        var success = false
        while (!success) {
            val failure = runCatching { block(semanticsNodeInteraction()) }.exceptionOrNull()
            if (failure == null) {
                success = true
            } else {
                exceptions += failure
                if (System.currentTimeMillis() >= deadline) break
                Thread.sleep(RETRY_INTERVAL_MS)
            }
        }
        resultHandler(UltronComposeOperationResult(success, exceptions))
        return this
    }

    fun inputText(text: String) = perform { it.performTextInput(text) }
    fun replaceText(text: String) = perform { it.performTextReplacement(text) }
    fun clearText() = perform { it.performTextClearance() }
    fun copyText() = perform { it.performSemanticsAction(SemanticsActions.CopyText) }
    fun pasteText() = perform { it.performSemanticsAction(SemanticsActions.PasteText) }
    fun cutText() = perform { it.performSemanticsAction(SemanticsActions.CutText) }
    fun setText(text: String) = perform { node ->
        node.performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }
    fun swipeUp() = perform { it.performTouchInput { swipeUp() } }
    fun swipeDown() = perform { it.performTouchInput { swipeDown() } }
    fun swipeRight() = perform { it.performTouchInput { swipeRight() } }
    fun swipeLeft() = perform { it.performTouchInput { swipeLeft() } }
    fun scrollTo() = perform { it.performScrollTo() }
    fun scrollToIndex(index: Int) = perform { it.performScrollToIndex(index) }
    fun scrollToKey(key: Any) = perform { it.performScrollToKey(key) }
    fun collapse() = perform { it.performSemanticsAction(SemanticsActions.Collapse) }
    fun expand() = perform { it.performSemanticsAction(SemanticsActions.Expand) }
    fun dismiss() = perform { it.performSemanticsAction(SemanticsActions.Dismiss) }
    fun imeAction() = perform { it.performImeAction() }
    fun setProgress(progress: Float) = perform { node ->
        node.performSemanticsAction(SemanticsActions.SetProgress) { it(progress) }
    }

    fun assertIsDisplayed() = perform { it.assertIsDisplayed() }
    fun assertIsNotDisplayed() = perform { it.assertIsNotDisplayed() }
    fun assertExists() = perform { it.assertExists() }
    fun assertDoesNotExist() = perform { it.assertDoesNotExist() }
    fun assertIsEnabled() = perform { it.assertIsEnabled() }
    fun assertIsNotEnabled() = perform { it.assertIsNotEnabled() }
    fun assertTextContains(value: String) = perform { it.assertTextContains(value) }
    fun assertContentDescriptionEquals(value: String) = perform { it.assertContentDescriptionEquals(value) }
    fun assertContentDescriptionContains(value: String) = perform { it.assertContentDescriptionContains(value) }
    fun assertIsSelected() = perform { it.assertIsSelected() }
    fun assertIsNotSelected() = perform { it.assertIsNotSelected() }
    fun assertIsOn() = perform { it.assertIsOn() }
    fun assertIsOff() = perform { it.assertIsOff() }
    fun assertIsFocused() = perform { it.assertIsFocused() }
    fun assertIsNotFocused() = perform { it.assertIsNotFocused() }
    fun assertIsSelectable() = perform { it.assertIsSelectable() }
    fun assertIsToggleable() = perform { it.assertIsToggleable() }
    fun assertIsIndeterminate() = perform {
        it.assert(SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, ToggleableState.Indeterminate))
    }
    fun assertHasClickAction() = perform { it.assertHasClickAction() }
    fun assertHasNoClickAction() = perform { it.assertHasNoClickAction() }

    override fun toString(): String = "UltronComposeSemanticsNodeInteraction(${elementInfo.name})"
}

private fun UltronComposeSemanticsNodeInteraction.touch(gesture: TouchInjectionScope.() -> Unit) =
    perform { it.performTouchInput(gesture) }

fun UltronComposeSemanticsNodeInteraction.click() = touch { click(center) }
fun UltronComposeSemanticsNodeInteraction.clickTopLeft() = touch { click(topLeft) }
fun UltronComposeSemanticsNodeInteraction.clickTopCenter() = touch { click(topCenter) }
fun UltronComposeSemanticsNodeInteraction.clickTopRight() = touch { click(topRight) }
fun UltronComposeSemanticsNodeInteraction.clickCenterLeft() = touch { click(centerLeft) }
fun UltronComposeSemanticsNodeInteraction.clickCenterRight() = touch { click(centerRight) }
fun UltronComposeSemanticsNodeInteraction.clickBottomLeft() = touch { click(bottomLeft) }
fun UltronComposeSemanticsNodeInteraction.clickBottomCenter() = touch { click(bottomCenter) }
fun UltronComposeSemanticsNodeInteraction.clickBottomRight() = touch { click(bottomRight) }

fun UltronComposeSemanticsNodeInteraction.longClick() = touch { longClick(center) }
fun UltronComposeSemanticsNodeInteraction.longClickTopLeft() = touch { longClick(topLeft) }
fun UltronComposeSemanticsNodeInteraction.longClickTopCenter() = touch { longClick(topCenter) }
fun UltronComposeSemanticsNodeInteraction.longClickTopRight() = touch { longClick(topRight) }
fun UltronComposeSemanticsNodeInteraction.longClickCenterLeft() = touch { longClick(centerLeft) }
fun UltronComposeSemanticsNodeInteraction.longClickCenterRight() = touch { longClick(centerRight) }
fun UltronComposeSemanticsNodeInteraction.longClickBottomLeft() = touch { longClick(bottomLeft) }
fun UltronComposeSemanticsNodeInteraction.longClickBottomCenter() = touch { longClick(bottomCenter) }
fun UltronComposeSemanticsNodeInteraction.longClickBottomRight() = touch { longClick(bottomRight) }

fun UltronComposeSemanticsNodeInteraction.doubleClick() = touch { doubleClick(center) }
fun UltronComposeSemanticsNodeInteraction.doubleClickTopLeft() = touch { doubleClick(topLeft) }
fun UltronComposeSemanticsNodeInteraction.doubleClickTopCenter() = touch { doubleClick(topCenter) }
fun UltronComposeSemanticsNodeInteraction.doubleClickTopRight() = touch { doubleClick(topRight) }
fun UltronComposeSemanticsNodeInteraction.doubleClickCenterLeft() = touch { doubleClick(centerLeft) }
fun UltronComposeSemanticsNodeInteraction.doubleClickCenterRight() = touch { doubleClick(centerRight) }
fun UltronComposeSemanticsNodeInteraction.doubleClickBottomLeft() = touch { doubleClick(bottomLeft) }
fun UltronComposeSemanticsNodeInteraction.doubleClickBottomCenter() = touch { doubleClick(bottomCenter) }
fun UltronComposeSemanticsNodeInteraction.doubleClickBottomRight() = touch { doubleClick(bottomRight) }
