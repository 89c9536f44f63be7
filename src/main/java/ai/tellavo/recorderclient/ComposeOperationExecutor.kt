/*
 * Runs recorded commands against Jetpack Compose UI nodes through Ultron and turns each outcome
 * into a CommandResponse. Each public method follows the same path. It reads the tree mode from
 * the optional supplier and converts every ComposeLocator into a SemanticsMatcher with
 * toSemanticsMatcher. It then builds an Ultron interaction for a single node, a list item, or a
 * child of a list item, and attaches a result handler that records success and the last failure
 * message. Finally it dispatches the command type to the matching Ultron call and waits until the
 * handler has moved the shared state off IN_PROGRESS. Any exception thrown while building matchers
 * or reading arguments becomes a failed response that carries the exception's message.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.locator.ComposeLocator

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText

import com.atiurin.ultron.core.compose.list.UltronComposeList
import com.atiurin.ultron.core.compose.list.composeList
import com.atiurin.ultron.core.compose.nodeinteraction.*
import com.atiurin.ultron.core.compose.nodeinteraction.UltronComposeSemanticsNodeInteraction
import com.atiurin.ultron.core.compose.nodeinteraction.click
import com.atiurin.ultron.core.compose.nodeinteraction.doubleClick
import com.atiurin.ultron.core.compose.nodeinteraction.longClick
import com.atiurin.ultron.extensions.ultronInteraction
import com.atiurin.ultron.extensions.withUseUnmergedTree
import com.atiurin.ultron.log.UltronLog

/**
 * The optional useUnmergedTree supplier is read once at the start of every command rather than at
 * construction, so a caller can change the tree mode between commands. When the supplier is null,
 * the tree mode passed on is null, and both single-node and list interactions keep Ultron's
 * default.
 */
class ComposeOperationExecutor(
	private val useUnmergedTree: (() -> Boolean)? = null,
) {
	/**
	 * Runs one action on the single node matched by locator. It returns success with the message
	 * "success", or failure with either the last exception reported by Ultron or the message of an
	 * exception thrown here.
	 */
	fun performAction(locator: ComposeLocator, action: CommandData.Action): CommandResponse {
		return try {
			// These three locals are written by the result handler closure below and read after
			// the wait loop, so the handler must be attached before any Ultron call is made.
			var state = ExecutionState.IN_PROGRESS
			var resultMessage = "success"
			var isSuccess = true

			// A null result from the supplier stays null and selects Ultron's default tree mode in
			// toUltronInteraction.
			val shouldUseUnmergedTree = useUnmergedTree?.invoke()
			val baseMatcher = toSemanticsMatcher(locator)
			val baseInteraction = baseMatcher
				.toUltronInteraction(shouldUseUnmergedTree)
				.withResultHandler { result ->
					isSuccess = result.success
					// Only a failed result overwrites the message; on success it stays "success".
					if (!isSuccess) {
						resultMessage = result.exceptions.last().toString()
					}
					// Leaving IN_PROGRESS here is the only thing that ends the wait loop after the
					// dispatch.
					state = if (isSuccess) ExecutionState.SUCCESS else ExecutionState.FAIL
				}
			UltronLog.info("Try to execute action: $action with matcher: $baseInteraction")
			// Any type not listed here reaches the else branch. Its IllegalStateException is
			// caught below and returned as a failed response with the message "Unknown action
			// type: X".
			when (action.type) {
				CommandType.CLICK -> baseInteraction.click()
				CommandType.LONG_CLICK -> baseInteraction.longClick()
				CommandType.DOUBLE_CLICK -> baseInteraction.doubleClick()
				CommandType.CLICK_CUSTOM -> {
					// A missing text defaults to the centre. Position names are matched
					// case-insensitively by clickWithPosition, so "top_left" and "TOP_LEFT" act
					// the same.
					val relativePositionStr = action.text ?: "CENTER"
					baseInteraction.clickWithPosition(relativePositionStr)
				}
				CommandType.LONG_CLICK_CUSTOM -> {
					val relativePositionStr = action.text ?: "CENTER"
					baseInteraction.longClickWithPosition(relativePositionStr)
				}
				CommandType.DOUBLE_CLICK_CUSTOM -> {
					val relativePositionStr = action.text ?: "CENTER"
					baseInteraction.doubleClickWithPosition(relativePositionStr)
				}
				CommandType.INPUT_TEXT -> {
					// A null text throws before any Ultron call. The response is then false with
					// "Text is required for INPUT_TEXT action", and the wait loop is never
					// reached.
					val text = action.text ?: throw IllegalArgumentException("Text is required for INPUT_TEXT action")
					baseInteraction.inputText(text)
				}
				CommandType.REPLACE_TEXT -> {
					val text = action.text ?: throw IllegalArgumentException("Text is required for REPLACE_TEXT action")
					baseInteraction.replaceText(text)
				}
				CommandType.CLEAR_TEXT -> baseInteraction.clearText()
				CommandType.COPY_TEXT -> baseInteraction.copyText()
				CommandType.PASTE_TEXT -> baseInteraction.pasteText()
				CommandType.CUT_TEXT -> baseInteraction.cutText()
				CommandType.SET_TEXT -> {
					val text = action.text ?: throw IllegalArgumentException("Text is required for SET_TEXT action")
					baseInteraction.setText(text)
				}
				CommandType.SWIPE_UP -> baseInteraction.swipeUp()
				CommandType.SWIPE_DOWN -> baseInteraction.swipeDown()
				CommandType.SWIPE_RIGHT -> baseInteraction.swipeRight()
				CommandType.SWIPE_LEFT -> baseInteraction.swipeLeft()
				CommandType.SCROLL_TO -> baseInteraction.scrollTo()
				CommandType.SCROLL_TO_INDEX -> {
					// The text must parse as an Int, so "3" scrolls to index 3. Both "3.0" and
					// null make toIntOrNull yield null, which throws the IllegalArgumentException.
					val index = action.text?.toIntOrNull() ?: throw IllegalArgumentException("Valid integer index is required for SCROLL_TO_INDEX action")
					baseInteraction.scrollToIndex(index)
				}
				CommandType.SCROLL_TO_KEY -> {
					val key = action.text ?: throw IllegalArgumentException("Key is required for SCROLL_TO_KEY action")
					baseInteraction.scrollToKey(key)
				}
				CommandType.COLLAPSE -> baseInteraction.collapse()
				CommandType.EXPAND -> baseInteraction.expand()
				CommandType.DISMISS -> baseInteraction.dismiss()
				CommandType.IME_ACTION -> baseInteraction.imeAction()
				CommandType.SET_PROGRESS -> {
					// The text must parse as a Float, so "0.5" becomes 0.5f. Any text that
					// toFloatOrNull rejects throws before the call.
					val progress = action.text?.toFloatOrNull() ?: throw IllegalArgumentException("Valid float progress is required for SET_PROGRESS action")
					baseInteraction.setProgress(progress)
				}
				else -> throw IllegalStateException("Unknown action type: ${action.type}")
			}
			// Blocks the calling thread until the result handler has set state to SUCCESS or FAIL;
			// the loop body only logs the current state on each pass.
			while (state == ExecutionState.IN_PROGRESS) {
				UltronLog.info("Execution state: $state")
			}
			// Built from the values the handler stored, so the response reflects Ultron's reported
			// outcome rather than whether the call returned.
			CommandResponse(isSuccess, resultMessage)
		} catch (e: Exception) {
			// Catches argument, locator and unknown-type failures alike. The message comes from
			// e.message and may be null.
			CommandResponse(false, e.message)
		}.also {
			// Runs on both the success and the catch path, so every call logs exactly one finish
			// line with the full response.
			UltronLog.info("Action execution finished result: $it")
		}
	}

	/**
	 * Runs one assertion on the single node matched by locator, using the same handler, wait and
	 * error path as performAction. The expected value comes from assertion.expectedValue instead
	 * of an action's text.
	 */
	fun performAssertion(locator: ComposeLocator, assertion: CommandData.Assertion): CommandResponse {
		return try {
			var state = ExecutionState.IN_PROGRESS
			var resultMessage = "success"
			var isSuccess = true

			val shouldUseUnmergedTree = useUnmergedTree?.invoke()
			val baseMatcher = toSemanticsMatcher(locator)
			val baseInteraction = baseMatcher
				.toUltronInteraction(shouldUseUnmergedTree)
				.withResultHandler { result ->
					isSuccess = result.success
					if (!isSuccess) {
						resultMessage = result.exceptions.last().toString()
					}
					state = if (isSuccess) ExecutionState.SUCCESS else ExecutionState.FAIL
				}
			UltronLog.info("Try to execute assertion: $assertion with matcher: $baseInteraction")
			// Several names map to differently named Ultron checks: IS_DISABLED runs
			// assertIsNotEnabled, IS_CHECKED runs assertIsOn and IS_NOT_CHECKED runs assertIsOff.
			when (assertion.type) {
				CommandType.IS_DISPLAYED -> baseInteraction.assertIsDisplayed()
				CommandType.IS_NOT_DISPLAYED -> baseInteraction.assertIsNotDisplayed()
				CommandType.EXISTS -> baseInteraction.assertExists()
				CommandType.DOES_NOT_EXIST -> baseInteraction.assertDoesNotExist()
				CommandType.IS_ENABLED -> baseInteraction.assertIsEnabled()
				CommandType.IS_DISABLED -> baseInteraction.assertIsNotEnabled()
				CommandType.HAS_TEXT -> {
					// Every check that compares against a value requires expectedValue. A null
					// throws before Ultron is called, giving a failed response that names the
					// assertion type.
					val expectedText = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for HAS_TEXT assertion")
					// HAS_TEXT checks the displayed text for equality, while TEXT_CONTAINS below
					// accepts a substring.
					baseInteraction.assertDisplayedTextEquals(expectedText)
				}
				CommandType.TEXT_CONTAINS -> {
					val expectedText = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for TEXT_CONTAINS assertion")
					baseInteraction.assertTextContains(expectedText)
				}
				CommandType.HAS_CONTENT_DESCRIPTION -> {
					val expectedDesc = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for HAS_CONTENT_DESCRIPTION assertion")
					baseInteraction.assertContentDescriptionEquals(expectedDesc)
				}
				CommandType.CONTENT_DESCRIPTION_CONTAINS -> {
					val expectedDesc = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for CONTENT_DESCRIPTION_CONTAINS assertion")
					baseInteraction.assertContentDescriptionContains(expectedDesc)
				}
				CommandType.IS_SELECTED -> baseInteraction.assertIsSelected()
				CommandType.IS_NOT_SELECTED -> baseInteraction.assertIsNotSelected()
				CommandType.IS_CHECKED -> baseInteraction.assertIsOn()
				CommandType.IS_NOT_CHECKED -> baseInteraction.assertIsOff()
				CommandType.IS_FOCUSED -> baseInteraction.assertIsFocused()
				CommandType.IS_NOT_FOCUSED -> baseInteraction.assertIsNotFocused()
				CommandType.IS_SELECTABLE -> baseInteraction.assertIsSelectable()
				CommandType.IS_TOGGLEABLE -> baseInteraction.assertIsToggleable()
				CommandType.IS_INDETERMINATE -> baseInteraction.assertIsIndeterminate()
				CommandType.HAS_CLICK_ACTION -> baseInteraction.assertHasClickAction()
				CommandType.HAS_NO_CLICK_ACTION -> baseInteraction.assertHasNoClickAction()
				CommandType.VALUE_EQUALS -> {
					val expectedValue = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for VALUE_EQUALS assertion")
					// Compares against the node's editable text value, not its displayed text.
					baseInteraction.assertEditableValueEquals(expectedValue)
				}
				else -> throw IllegalStateException("Unknown assertion type: ${assertion.type}")
			}

			// Same wait as in performAction; it ends only once the handler has recorded the
			// assertion's outcome.
			while (state == ExecutionState.IN_PROGRESS) {
				UltronLog.info("Execution state: $state")
			}

			CommandResponse(isSuccess, resultMessage)
		} catch (e: Exception) {
			CommandResponse(false, e.message)
		}.also {
			// Unlike the action methods, this logs only the success flag, not the message.
			UltronLog.info("Assertion execution finished with state: ${it.success}")
		}
	}

	/**
	 * Runs an action on a child node inside a list item. The list, the item within it and the
	 * child within that item are each located by their own ComposeLocator, and dispatch, argument
	 * checks and error handling match performAction.
	 */
	fun performListItemChildAction(listLocator: ComposeLocator, itemLocator: ComposeLocator, itemChildLocator: ComposeLocator, action: CommandData.Action): CommandResponse {
		return try {
			var state = ExecutionState.IN_PROGRESS
			var resultMessage = "success"
			var isSuccess = true

			val shouldUseUnmergedTree = useUnmergedTree?.invoke()
			val listMatcher = toSemanticsMatcher(listLocator)
			val itemMatcher = toSemanticsMatcher(itemLocator)
			val itemChildMatcher = toSemanticsMatcher(itemChildLocator)

			// The chain narrows in order: the list matched by listMatcher, then the item matching
			// itemMatcher, then the child of that item matching itemChildMatcher. The result
			// handler is attached to the final child interaction, so only the child's outcome is
			// reported.
			val baseInteraction = composeListForTreeMode(listMatcher, shouldUseUnmergedTree)
				.item(itemMatcher)
				.getChild(itemChildMatcher)
				.withResultHandler { result ->
					isSuccess = result.success
					if (!isSuccess) {
						resultMessage = result.exceptions.last().toString()
					}
					state = if (isSuccess) ExecutionState.SUCCESS else ExecutionState.FAIL
				}
			UltronLog.info("Try to execute list child action: $action")
			when (action.type) {
				CommandType.CLICK -> baseInteraction.click()
				CommandType.LONG_CLICK -> baseInteraction.longClick()
				CommandType.DOUBLE_CLICK -> baseInteraction.doubleClick()
				CommandType.CLICK_CUSTOM -> {
					val relativePositionStr = action.text ?: "CENTER"
					baseInteraction.clickWithPosition(relativePositionStr)
				}
				CommandType.LONG_CLICK_CUSTOM -> {
					val relativePositionStr = action.text ?: "CENTER"
					baseInteraction.longClickWithPosition(relativePositionStr)
				}
				CommandType.DOUBLE_CLICK_CUSTOM -> {
					val relativePositionStr = action.text ?: "CENTER"
					baseInteraction.doubleClickWithPosition(relativePositionStr)
				}
				CommandType.INPUT_TEXT -> {
					val text = action.text ?: throw IllegalArgumentException("Text is required for INPUT_TEXT action")
					baseInteraction.inputText(text)
				}
				CommandType.REPLACE_TEXT -> {
					val text = action.text ?: throw IllegalArgumentException("Text is required for REPLACE_TEXT action")
					baseInteraction.replaceText(text)
				}
				CommandType.CLEAR_TEXT -> baseInteraction.clearText()
				CommandType.COPY_TEXT -> baseInteraction.copyText()
				CommandType.PASTE_TEXT -> baseInteraction.pasteText()
				CommandType.CUT_TEXT -> baseInteraction.cutText()
				CommandType.SET_TEXT -> {
					val text = action.text ?: throw IllegalArgumentException("Text is required for SET_TEXT action")
					baseInteraction.setText(text)
				}
				CommandType.SWIPE_UP -> baseInteraction.swipeUp()
				CommandType.SWIPE_DOWN -> baseInteraction.swipeDown()
				CommandType.SWIPE_RIGHT -> baseInteraction.swipeRight()
				CommandType.SWIPE_LEFT -> baseInteraction.swipeLeft()
				CommandType.SCROLL_TO -> baseInteraction.scrollTo()
				CommandType.SCROLL_TO_INDEX -> {
					val index = action.text?.toIntOrNull() ?: throw IllegalArgumentException("Valid integer index is required for SCROLL_TO_INDEX action")
					baseInteraction.scrollToIndex(index)
				}
				CommandType.SCROLL_TO_KEY -> {
					val key = action.text ?: throw IllegalArgumentException("Key is required for SCROLL_TO_KEY action")
					baseInteraction.scrollToKey(key)
				}
				CommandType.COLLAPSE -> baseInteraction.collapse()
				CommandType.EXPAND -> baseInteraction.expand()
				CommandType.DISMISS -> baseInteraction.dismiss()
				CommandType.IME_ACTION -> baseInteraction.imeAction()
				CommandType.SET_PROGRESS -> {
					val progress = action.text?.toFloatOrNull() ?: throw IllegalArgumentException("Valid float progress is required for SET_PROGRESS action")
					baseInteraction.setProgress(progress)
				}
				else -> throw IllegalStateException("Unknown action type: ${action.type}")
			}

			// Waits for the child interaction's handler to leave IN_PROGRESS.
			while (state == ExecutionState.IN_PROGRESS) {
				UltronLog.info("Execution state: $state")
			}

			CommandResponse(isSuccess, resultMessage)
		} catch (e: Exception) {
			CommandResponse(false, e.message)
		}.also {
			UltronLog.info("List child action execution finished result: $it")
		}
	}

	/**
	 * Asserts on a child node inside a list item, located as in performListItemChildAction and
	 * checked as in performAssertion.
	 */
	fun performListItemChildAssertion(listLocator: ComposeLocator, itemLocator: ComposeLocator, itemChildLocator: ComposeLocator, assertion: CommandData.Assertion): CommandResponse {
		return try {
			var state = ExecutionState.IN_PROGRESS
			var resultMessage = "success"
			var isSuccess = true

			val shouldUseUnmergedTree = useUnmergedTree?.invoke()
			val listMatcher = toSemanticsMatcher(listLocator)
			val itemMatcher = toSemanticsMatcher(itemLocator)
			val itemChildMatcher = toSemanticsMatcher(itemChildLocator)

			// The list is built with the same tree-mode rule as single nodes: a null mode uses
			// composeList's default overload.
			val baseInteraction = composeListForTreeMode(listMatcher, shouldUseUnmergedTree)
				.item(itemMatcher)
				.getChild(itemChildMatcher)
				.withResultHandler { result ->
					isSuccess = result.success
					if (!isSuccess) {
						resultMessage = result.exceptions.last().toString()
					}
					state = if (isSuccess) ExecutionState.SUCCESS else ExecutionState.FAIL
				}
			UltronLog.info("Try to execute list child assertion: $assertion")
			when (assertion.type) {
				CommandType.IS_DISPLAYED -> baseInteraction.assertIsDisplayed()
				CommandType.IS_NOT_DISPLAYED -> baseInteraction.assertIsNotDisplayed()
				CommandType.EXISTS -> baseInteraction.assertExists()
				CommandType.DOES_NOT_EXIST -> baseInteraction.assertDoesNotExist()
				CommandType.IS_ENABLED -> baseInteraction.assertIsEnabled()
				CommandType.IS_DISABLED -> baseInteraction.assertIsNotEnabled()
				CommandType.HAS_TEXT -> {
					val expectedText = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for HAS_TEXT assertion")
					baseInteraction.assertDisplayedTextEquals(expectedText)
				}
				CommandType.TEXT_CONTAINS -> {
					val expectedText = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for TEXT_CONTAINS assertion")
					baseInteraction.assertTextContains(expectedText)
				}
				CommandType.HAS_CONTENT_DESCRIPTION -> {
					val expectedDesc = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for HAS_CONTENT_DESCRIPTION assertion")
					baseInteraction.assertContentDescriptionEquals(expectedDesc)
				}
				CommandType.CONTENT_DESCRIPTION_CONTAINS -> {
					val expectedDesc = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for CONTENT_DESCRIPTION_CONTAINS assertion")
					baseInteraction.assertContentDescriptionContains(expectedDesc)
				}
				CommandType.IS_SELECTED -> baseInteraction.assertIsSelected()
				CommandType.IS_NOT_SELECTED -> baseInteraction.assertIsNotSelected()
				CommandType.IS_CHECKED -> baseInteraction.assertIsOn()
				CommandType.IS_NOT_CHECKED -> baseInteraction.assertIsOff()
				CommandType.IS_FOCUSED -> baseInteraction.assertIsFocused()
				CommandType.IS_NOT_FOCUSED -> baseInteraction.assertIsNotFocused()
				CommandType.IS_SELECTABLE -> baseInteraction.assertIsSelectable()
				CommandType.IS_TOGGLEABLE -> baseInteraction.assertIsToggleable()
				CommandType.IS_INDETERMINATE -> baseInteraction.assertIsIndeterminate()
				CommandType.HAS_CLICK_ACTION -> baseInteraction.assertHasClickAction()
				CommandType.HAS_NO_CLICK_ACTION -> baseInteraction.assertHasNoClickAction()
				CommandType.VALUE_EQUALS -> {
					val expectedValue = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for VALUE_EQUALS assertion")
					baseInteraction.assertEditableValueEquals(expectedValue)
				}
				else -> throw IllegalStateException("Unknown assertion type: ${assertion.type}")
			}

			while (state == ExecutionState.IN_PROGRESS) {
				UltronLog.info("Execution state: $state")
			}

			CommandResponse(isSuccess, resultMessage)
		} catch (e: Exception) {
			CommandResponse(false, e.message)
		}.also {
			UltronLog.info("List child assertion execution finished with state: ${it.success}")
		}
	}

	/**
	 * Runs an action on a whole list item rather than on a child of it. The item interaction
	 * receives the handler and the dispatched call.
	 */
	fun performListItemAction(listLocator: ComposeLocator, itemLocator: ComposeLocator, action: CommandData.Action): CommandResponse {
		return try {
			var state = ExecutionState.IN_PROGRESS
			var resultMessage = "success"
			var isSuccess = true

			val shouldUseUnmergedTree = useUnmergedTree?.invoke()
			val listMatcher = toSemanticsMatcher(listLocator)
			val itemMatcher = toSemanticsMatcher(itemLocator)

			// There is no getChild step here, so the matched item itself receives the action.
			val baseInteraction = composeListForTreeMode(listMatcher, shouldUseUnmergedTree)
				.item(itemMatcher)
				.withResultHandler { result ->
					isSuccess = result.success
					if (!isSuccess) {
						resultMessage = result.exceptions.last().toString()
					}
					state = if (isSuccess) ExecutionState.SUCCESS else ExecutionState.FAIL
				}
			UltronLog.info("Try to execute list item action: $action")
			when (action.type) {
				CommandType.CLICK -> baseInteraction.click()
				CommandType.LONG_CLICK -> baseInteraction.longClick()
				CommandType.DOUBLE_CLICK -> baseInteraction.doubleClick()
				CommandType.CLICK_CUSTOM -> {
					val relativePositionStr = action.text ?: "CENTER"
					baseInteraction.clickWithPosition(relativePositionStr)
				}
				CommandType.LONG_CLICK_CUSTOM -> {
					val relativePositionStr = action.text ?: "CENTER"
					baseInteraction.longClickWithPosition(relativePositionStr)
				}
				CommandType.DOUBLE_CLICK_CUSTOM -> {
					val relativePositionStr = action.text ?: "CENTER"
					baseInteraction.doubleClickWithPosition(relativePositionStr)
				}
				CommandType.INPUT_TEXT -> {
					val text = action.text ?: throw IllegalArgumentException("Text is required for INPUT_TEXT action")
					baseInteraction.inputText(text)
				}
				CommandType.REPLACE_TEXT -> {
					val text = action.text ?: throw IllegalArgumentException("Text is required for REPLACE_TEXT action")
					baseInteraction.replaceText(text)
				}
				CommandType.CLEAR_TEXT -> baseInteraction.clearText()
				CommandType.COPY_TEXT -> baseInteraction.copyText()
				CommandType.PASTE_TEXT -> baseInteraction.pasteText()
				CommandType.CUT_TEXT -> baseInteraction.cutText()
				CommandType.SET_TEXT -> {
					val text = action.text ?: throw IllegalArgumentException("Text is required for SET_TEXT action")
					baseInteraction.setText(text)
				}
				CommandType.SWIPE_UP -> baseInteraction.swipeUp()
				CommandType.SWIPE_DOWN -> baseInteraction.swipeDown()
				CommandType.SWIPE_RIGHT -> baseInteraction.swipeRight()
				CommandType.SWIPE_LEFT -> baseInteraction.swipeLeft()
				CommandType.SCROLL_TO -> baseInteraction.scrollTo()
				CommandType.SCROLL_TO_INDEX -> {
					val index = action.text?.toIntOrNull() ?: throw IllegalArgumentException("Valid integer index is required for SCROLL_TO_INDEX action")
					baseInteraction.scrollToIndex(index)
				}
				CommandType.SCROLL_TO_KEY -> {
					val key = action.text ?: throw IllegalArgumentException("Key is required for SCROLL_TO_KEY action")
					baseInteraction.scrollToKey(key)
				}
				CommandType.COLLAPSE -> baseInteraction.collapse()
				CommandType.EXPAND -> baseInteraction.expand()
				CommandType.DISMISS -> baseInteraction.dismiss()
				CommandType.IME_ACTION -> baseInteraction.imeAction()
				CommandType.SET_PROGRESS -> {
					val progress = action.text?.toFloatOrNull() ?: throw IllegalArgumentException("Valid float progress is required for SET_PROGRESS action")
					baseInteraction.setProgress(progress)
				}
				else -> throw IllegalStateException("Unknown action type: ${action.type}")
			}

			// Waits for the item interaction's handler before building the response.
			while (state == ExecutionState.IN_PROGRESS) {
				UltronLog.info("Execution state: $state")
			}

			CommandResponse(isSuccess, resultMessage)
		} catch (e: Exception) {
			CommandResponse(false, e.message)
		}.also {
			UltronLog.info("List item action execution finished result: $it")
		}
	}

	/**
	 * Asserts on a whole list item, with the same mapping of assertion types as performAssertion.
	 */
	fun performListItemAssertion(listLocator: ComposeLocator, itemLocator: ComposeLocator, assertion: CommandData.Assertion): CommandResponse {
		return try {
			var state = ExecutionState.IN_PROGRESS
			var resultMessage = "success"
			var isSuccess = true

			val shouldUseUnmergedTree = useUnmergedTree?.invoke()
			val listMatcher = toSemanticsMatcher(listLocator)
			val itemMatcher = toSemanticsMatcher(itemLocator)

			// The handler is attached to the item interaction, so its outcome alone decides the
			// response.
			val baseInteraction = composeListForTreeMode(listMatcher, shouldUseUnmergedTree)
				.item(itemMatcher)
				.withResultHandler { result ->
					isSuccess = result.success
					if (!isSuccess) {
						resultMessage = result.exceptions.last().toString()
					}
					state = if (isSuccess) ExecutionState.SUCCESS else ExecutionState.FAIL
				}
			UltronLog.info("Try to execute list item assertion: $assertion")
			when (assertion.type) {
				CommandType.IS_DISPLAYED -> baseInteraction.assertIsDisplayed()
				CommandType.IS_NOT_DISPLAYED -> baseInteraction.assertIsNotDisplayed()
				CommandType.EXISTS -> baseInteraction.assertExists()
				CommandType.DOES_NOT_EXIST -> baseInteraction.assertDoesNotExist()
				CommandType.IS_ENABLED -> baseInteraction.assertIsEnabled()
				CommandType.IS_DISABLED -> baseInteraction.assertIsNotEnabled()
				CommandType.HAS_TEXT -> {
					val expectedText = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for HAS_TEXT assertion")
					baseInteraction.assertDisplayedTextEquals(expectedText)
				}
				CommandType.TEXT_CONTAINS -> {
					val expectedText = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for TEXT_CONTAINS assertion")
					baseInteraction.assertTextContains(expectedText)
				}
				CommandType.HAS_CONTENT_DESCRIPTION -> {
					val expectedDesc = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for HAS_CONTENT_DESCRIPTION assertion")
					baseInteraction.assertContentDescriptionEquals(expectedDesc)
				}
				CommandType.CONTENT_DESCRIPTION_CONTAINS -> {
					val expectedDesc = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for CONTENT_DESCRIPTION_CONTAINS assertion")
					baseInteraction.assertContentDescriptionContains(expectedDesc)
				}
				CommandType.IS_SELECTED -> baseInteraction.assertIsSelected()
				CommandType.IS_NOT_SELECTED -> baseInteraction.assertIsNotSelected()
				CommandType.IS_CHECKED -> baseInteraction.assertIsOn()
				CommandType.IS_NOT_CHECKED -> baseInteraction.assertIsOff()
				CommandType.IS_FOCUSED -> baseInteraction.assertIsFocused()
				CommandType.IS_NOT_FOCUSED -> baseInteraction.assertIsNotFocused()
				CommandType.IS_SELECTABLE -> baseInteraction.assertIsSelectable()
				CommandType.IS_TOGGLEABLE -> baseInteraction.assertIsToggleable()
				CommandType.IS_INDETERMINATE -> baseInteraction.assertIsIndeterminate()
				CommandType.HAS_CLICK_ACTION -> baseInteraction.assertHasClickAction()
				CommandType.HAS_NO_CLICK_ACTION -> baseInteraction.assertHasNoClickAction()
				CommandType.VALUE_EQUALS -> {
					val expectedValue = assertion.expectedValue 
						?: throw IllegalArgumentException("Expected value is required for VALUE_EQUALS assertion")
					baseInteraction.assertEditableValueEquals(expectedValue)
				}
				else -> throw IllegalStateException("Unknown assertion type: ${assertion.type}")
			}

			while (state == ExecutionState.IN_PROGRESS) {
				UltronLog.info("Execution state: $state")
			}

			CommandResponse(isSuccess, resultMessage)
		} catch (e: Exception) {
			CommandResponse(false, e.message)
		}.also {
			UltronLog.info("List item assertion execution finished with state: ${it.success}")
		}
	}

	/**
	 * Converts a ComposeLocator into a SemanticsMatcher, recursing for context and combined
	 * locators so they can nest to any depth. An Undefined locator at the top level, or an unknown
	 * role, throws, and the calling method turns that into a failed response.
	 */
	private fun toSemanticsMatcher(locator: ComposeLocator): SemanticsMatcher {
		return when (locator) {
			is ComposeLocator.TestTagLocator -> hasTestTag(locator.value)
			is ComposeLocator.TextLocator -> hasText(locator.value)
			is ComposeLocator.ContentDescLocator -> hasContentDescription(locator.value)
			is ComposeLocator.BoundsLocator -> hasBounds(locator.left.toDouble(), locator.top.toDouble(), locator.right.toDouble(), locator.bottom.toDouble())
			is ComposeLocator.RoleLocator -> hasRole(roleFromValue(locator.role))
			is ComposeLocator.SiblingContextLocator -> combineWithOptionalBase(locator.baseLocator) {
				// The nested sibling locator is converted by this same method, so it may itself be
				// a context or combined locator.
				hasAnySibling(toSemanticsMatcher(locator.siblingLocator))
			}
			is ComposeLocator.ParentContextLocator -> combineWithOptionalBase(locator.baseLocator) {
				// Matches nodes whose direct parent matches parentLocator, and ANDs in the base
				// matcher when one is given.
				hasParent(toSemanticsMatcher(locator.parentLocator))
			}
			is ComposeLocator.AncestorContextLocator -> combineWithOptionalBase(locator.baseLocator) {
				// Matches nodes with any ancestor matching ancestorLocator, not only the direct
				// parent.
				hasAnyAncestor(toSemanticsMatcher(locator.ancestorLocator))
			}
			is ComposeLocator.DescendantContextLocator -> combineWithOptionalBase(locator.baseLocator) {
				// Matches nodes that have any descendant matching descendantLocator.
				hasAnyDescendant(toSemanticsMatcher(locator.descendantLocator))
			}
			is ComposeLocator.CombinedPropertiesLocator -> {
				// Undefined entries are dropped first, so they neither add a condition nor cause
				// the throw below.
				val locators = locator.locators.filter { it !is ComposeLocator.Undefined }
				// All remaining matchers are ANDed left to right, so [TestTag "a", Undefined, Text
				// "b"] becomes hasTestTag("a") and hasText("b"). An empty list, or one holding
				// only Undefined entries, leaves reduceOrNull with null and throws.
				locators.map { toSemanticsMatcher(it) }.reduceOrNull { acc, matcher -> acc.and(matcher) }
					?: throw IllegalStateException("CombinedPropertiesLocator must have at least one non-Undefined locator")
			}
			is ComposeLocator.Undefined -> throw IllegalStateException("Undefined locator")
		}
	}

	// Without an explicit tree mode the interaction keeps Ultron's default.
	private fun SemanticsMatcher.toUltronInteraction(useUnmergedTree: Boolean?): UltronComposeSemanticsNodeInteraction {
		// A non-null value is passed on explicitly, so false forces the merged tree as well as
		// true forcing the unmerged one.
		return if (useUnmergedTree == null) ultronInteraction() else withUseUnmergedTree(useUnmergedTree)
	}

	/**
	 * Chooses between composeList's default overload and the one that takes an explicit tree mode.
	 * This keeps list lookups consistent with how toUltronInteraction treats single nodes.
	 */
	private fun composeListForTreeMode(listMatcher: SemanticsMatcher, useUnmergedTree: Boolean?): UltronComposeList {
		return if (useUnmergedTree == null) composeList(listMatcher) else composeList(listMatcher, useUnmergedTree)
	}

	/**
	 * Matching is exact and case-sensitive: "Button" maps to Role.Button, while "button" or any
	 * unlisted role throws IllegalStateException.
	 */
	private fun roleFromValue(value: String): Role {
		return when (value) {
			"RadioButton" -> Role.RadioButton
			"Checkbox" -> Role.Checkbox
			"Switch" -> Role.Switch
			"Button" -> Role.Button
			"Tab" -> Role.Tab
			"DropdownList" -> Role.DropdownList
			else -> throw IllegalStateException("Unsupported role: $value")
		}
	}

	/**
	 * Builds the context matcher, such as has-parent or has-sibling, and optionally narrows it
	 * with the base locator. An Undefined base means the node is identified by context alone.
	 */
	private fun combineWithOptionalBase(
		baseLocator: ComposeLocator,
		contextMatcher: () -> SemanticsMatcher
	): SemanticsMatcher {
		// The lambda runs first, so a failing nested context locator throws before the base
		// locator is converted.
		val contextualMatcher = contextMatcher()
		// A defined base is ANDed with the context, so the node must satisfy both; for example, a
		// test tag together with having a parent that shows some text.
		return if (baseLocator is ComposeLocator.Undefined) {
			contextualMatcher
		} else {
			contextualMatcher.and(toSemanticsMatcher(baseLocator))
		}
	}
}

/**
 * Maps a position name to Ultron's positioned click. The name is uppercased first, and any
 * unrecognised name falls back to a plain centre click instead of failing.
 */
private fun UltronComposeSemanticsNodeInteraction.clickWithPosition(position: String) {
	// For example, "bottom_right" becomes "BOTTOM_RIGHT" and calls clickBottomRight, while
	// "MIDDLE" matches no branch and runs click().
	when (position.uppercase()) {
		"CENTER" -> click()
		"TOP_LEFT" -> clickTopLeft()
		"TOP_CENTER" -> clickTopCenter()
		"TOP_RIGHT" -> clickTopRight()
		"CENTER_LEFT" -> clickCenterLeft()
		"CENTER_RIGHT" -> clickCenterRight()
		"BOTTOM_LEFT" -> clickBottomLeft()
		"BOTTOM_CENTER" -> clickBottomCenter()
		"BOTTOM_RIGHT" -> clickBottomRight()
		else -> click()
	}
}

/**
 * Same position mapping as clickWithPosition but for long clicks; unknown names give a plain
 * longClick().
 */
private fun UltronComposeSemanticsNodeInteraction.longClickWithPosition(position: String) {
	when (position.uppercase()) {
		"CENTER" -> longClick()
		"TOP_LEFT" -> longClickTopLeft()
		"TOP_CENTER" -> longClickTopCenter()
		"TOP_RIGHT" -> longClickTopRight()
		"CENTER_LEFT" -> longClickCenterLeft()
		"CENTER_RIGHT" -> longClickCenterRight()
		"BOTTOM_LEFT" -> longClickBottomLeft()
		"BOTTOM_CENTER" -> longClickBottomCenter()
		"BOTTOM_RIGHT" -> longClickBottomRight()
		else -> longClick()
	}
}

/**
 * Same position mapping for double clicks; unknown names give a plain doubleClick().
 */
private fun UltronComposeSemanticsNodeInteraction.doubleClickWithPosition(position: String) {
	when (position.uppercase()) {
		"CENTER" -> doubleClick()
		"TOP_LEFT" -> doubleClickTopLeft()
		"TOP_CENTER" -> doubleClickTopCenter()
		"TOP_RIGHT" -> doubleClickTopRight()
		"CENTER_LEFT" -> doubleClickCenterLeft()
		"CENTER_RIGHT" -> doubleClickCenterRight()
		"BOTTOM_LEFT" -> doubleClickBottomLeft()
		"BOTTOM_CENTER" -> doubleClickBottomCenter()
		"BOTTOM_RIGHT" -> doubleClickBottomRight()
		else -> doubleClick()
	}
}
