/*
 * Pairs a locator and command data with an optional request id, for a plain element, a list item,
 * or a child inside a list item.
 */
package ai.tellavo.recordercore.models

import ai.tellavo.recordercore.models.locator.Locator

data class CommandRequest(
    val locator: Locator,
    val data: CommandData,
    val requestId: String? = null
)

data class ListItemCommandRequest(
    val listLocator: Locator,
    val itemLocator: Locator,
    val data: CommandData,
    val requestId: String? = null
)

data class ListItemChildCommandRequest(
    val listLocator: Locator,
    val itemLocator: Locator,
    val itemChildLocator: Locator,
    val data: CommandData,
    val requestId: String? = null
)
