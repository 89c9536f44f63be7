package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.locator.Locator

/**
 * Interface for executing UI operations on the application under test.
 */
interface OperationExecutor {
    /**
     * Executes an action on a UI element identified by the given locator.
     */
    fun performAction(locator: Locator, action: CommandData.Action): CommandResponse

    /**
     * Executes an assertion on a UI element identified by the given locator.
     */
    fun performAssertion(locator: Locator, assertion: CommandData.Assertion): CommandResponse

    /**
     * Executes an action on a UI element (itemChildLocator) that is a child of an item in a list (itemLocator) identified by the given listLocator.
     */
    fun performListItemChildAction(listLocator: Locator, itemLocator: Locator, itemChildLocator: Locator, action: CommandData.Action): CommandResponse

    /**
     * Executes an assertion on a UI element (itemChildLocator) that is a child of an item in a list (itemLocator) identified by the given listLocator.
     */
    fun performListItemChildAssertion(listLocator: Locator, itemLocator: Locator, itemChildLocator: Locator, assertion: CommandData.Assertion): CommandResponse

    /**
     * Executes an action on an item in a list identified by the given locators.
     */
    fun performListItemAction(listLocator: Locator, itemLocator: Locator, action: CommandData.Action): CommandResponse

    /**
     * Executes an assertion on an item in a list identified by the given locators.
     */
    fun performListItemAssertion(listLocator: Locator, itemLocator: Locator, assertion: CommandData.Assertion): CommandResponse
}
