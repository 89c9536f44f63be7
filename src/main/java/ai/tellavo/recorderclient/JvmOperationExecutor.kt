/*
 * Dispatches UI actions and assertions to a handler chosen by locator type. Every Compose locator
 * goes to one ComposeOperationExecutor built at construction, which receives the optional
 * useUnmergedTree supplier unchanged. For single-element calls a ViewLocator produces a failed
 * CommandResponse, while any other Locator type throws IllegalStateException through error(). List
 * calls accept only all-Compose locators and throw for any other mix.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.locator.ComposeLocator
import ai.tellavo.recordercore.models.locator.Locator
import ai.tellavo.recordercore.models.locator.ViewLocator

class JvmOperationExecutor(useUnmergedTree: (() -> Boolean)? = null) : OperationExecutor {
    /**
     * Created once and shared by all six methods; this class keeps no other state.
     */
    private val composeExecutor = ComposeOperationExecutor(useUnmergedTree)

    override fun performAction(locator: Locator, action: CommandData.Action): CommandResponse {
        // A ViewLocator returns CommandResponse(false, ...) so the caller gets a failure result,
        // while any Locator that is neither Compose nor View throws instead.
        return when (locator) {
            is ComposeLocator -> composeExecutor.performAction(locator, action)
            is ViewLocator -> CommandResponse(false, "View actions are not supported on this platform")
            else -> error("Unsupported locator type for action: $locator")
        }
    }

    override fun performAssertion(locator: Locator, assertion: CommandData.Assertion): CommandResponse {
        return when (locator) {
            is ComposeLocator -> composeExecutor.performAssertion(locator, assertion)
            is ViewLocator -> CommandResponse(false, "View assertions are not supported on this platform")
            else -> error("Unsupported locator type for assertion: $locator")
        }
    }

    override fun performListItemChildAction(
        listLocator: Locator,
        itemLocator: Locator,
        itemChildLocator: Locator,
        action: CommandData.Action
    ): CommandResponse {
        return when {
            // All three locators must be Compose; for example, a ViewLocator item makes this false
            // and the else branch throws rather than returning a failed response.
            listLocator is ComposeLocator && itemLocator is ComposeLocator && itemChildLocator is ComposeLocator -> {
                composeExecutor.performListItemChildAction(listLocator, itemLocator, itemChildLocator, action)
            }

            else -> error("Mixed or non-Compose locators not supported for list item child actions")
        }
    }

    override fun performListItemChildAssertion(
        listLocator: Locator,
        itemLocator: Locator,
        itemChildLocator: Locator,
        assertion: CommandData.Assertion
    ): CommandResponse {
        return when {
            // The same all-Compose rule as the child action path applies here, so one non-Compose
            // locator throws.
            listLocator is ComposeLocator && itemLocator is ComposeLocator && itemChildLocator is ComposeLocator -> {
                composeExecutor.performListItemChildAssertion(listLocator, itemLocator, itemChildLocator, assertion)
            }

            else -> error("Mixed or non-Compose locators not supported for list item child assertions")
        }
    }

    override fun performListItemAction(
        listLocator: Locator,
        itemLocator: Locator,
        action: CommandData.Action
    ): CommandResponse {
        return when {
            // Only two locators are checked here, since list item calls have no child locator.
            listLocator is ComposeLocator && itemLocator is ComposeLocator -> {
                composeExecutor.performListItemAction(listLocator, itemLocator, action)
            }

            else -> error("Mixed or non-Compose locators not supported for list item actions")
        }
    }

    override fun performListItemAssertion(
        listLocator: Locator,
        itemLocator: Locator,
        assertion: CommandData.Assertion
    ): CommandResponse {
        return when {
            // Both must be Compose; a ViewLocator list throws IllegalStateException.
            listLocator is ComposeLocator && itemLocator is ComposeLocator -> {
                composeExecutor.performListItemAssertion(listLocator, itemLocator, assertion)
            }

            else -> error("Mixed or non-Compose locators not supported for list item assertions")
        }
    }
}
