/*
 * Wraps three request shapes (plain, list item and list item child) in one sealed type, so callers
 * read requestId and commandData the same way and run any of them through execute. Each variant
 * copies both values from its request when it is built. Its execute picks an OperationExecutor
 * method by whether the data is an Action or an Assertion, and returns that method's response.
 */
package ai.tellavo.recorderclient.internal

import ai.tellavo.recorderclient.OperationExecutor
import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandRequest
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.ListItemChildCommandRequest
import ai.tellavo.recordercore.models.ListItemCommandRequest

internal sealed interface ParsedCommandPayload {
    val requestId: String?
    val commandData: CommandData

    /**
     * Computed on each read: true for Action data, false for Assertion data.
     */
    val isMutatingAction: Boolean
        get() = commandData is CommandData.Action

    /**
     * Each implementation calls exactly one OperationExecutor method and returns its result as is.
     */
    fun execute(operationExecutor: OperationExecutor): CommandResponse

    data class Single(
        val request: CommandRequest
    ) : ParsedCommandPayload {
        /**
         * Set once at construction from the request's own properties.
         */
        override val requestId: String? = request.requestId
        override val commandData: CommandData = request.data

        /**
         * The when has no else branch, so it compiles only while Action and Assertion cover every
         * CommandData; any new subtype must be handled here.
         */
        override fun execute(operationExecutor: OperationExecutor): CommandResponse =
            when (val data = request.data) {
                is CommandData.Action -> operationExecutor.performAction(
                    locator = request.locator,
                    action = data
                )

                is CommandData.Assertion -> operationExecutor.performAssertion(
                    locator = request.locator,
                    assertion = data
                )
            }
    }

    data class ListItem(
        val request: ListItemCommandRequest
    ) : ParsedCommandPayload {
        override val requestId: String? = request.requestId
        override val commandData: CommandData = request.data

        /**
         * Same Action/Assertion split as Single, calling the list item methods with listLocator
         * and itemLocator.
         */
        override fun execute(operationExecutor: OperationExecutor): CommandResponse =
            when (val data = request.data) {
                is CommandData.Action -> operationExecutor.performListItemAction(
                    listLocator = request.listLocator,
                    itemLocator = request.itemLocator,
                    action = data
                )

                is CommandData.Assertion -> operationExecutor.performListItemAssertion(
                    listLocator = request.listLocator,
                    itemLocator = request.itemLocator,
                    assertion = data
                )
            }
    }

    data class ListItemChild(
        val request: ListItemChildCommandRequest
    ) : ParsedCommandPayload {
        override val requestId: String? = request.requestId
        override val commandData: CommandData = request.data

        /**
         * Adds itemChildLocator and calls the list item child methods; nothing else differs from
         * ListItem.
         */
        override fun execute(operationExecutor: OperationExecutor): CommandResponse =
            when (val data = request.data) {
                is CommandData.Action -> operationExecutor.performListItemChildAction(
                    listLocator = request.listLocator,
                    itemLocator = request.itemLocator,
                    itemChildLocator = request.itemChildLocator,
                    action = data
                )

                is CommandData.Assertion -> operationExecutor.performListItemChildAssertion(
                    listLocator = request.listLocator,
                    itemLocator = request.itemLocator,
                    itemChildLocator = request.itemChildLocator,
                    assertion = data
                )
            }
    }
}
