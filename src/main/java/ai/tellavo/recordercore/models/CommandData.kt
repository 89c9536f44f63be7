package ai.tellavo.recordercore.models

/**
 * What a command does: an action with its optional text, or an assertion with its optional
 * expected value.
 */
sealed class CommandData {
    data class Action(val type: CommandType, val text: String? = null) : CommandData()

    data class Assertion(val type: CommandType, val expectedValue: String? = null) : CommandData()
}
