package ai.tellavo.recordercore.models

/**
 * The answer to one command. frameSeq, treeChanged and settled are set only after a successful
 * action, when the client has captured the UI again.
 */
data class CommandResponse(
    val success: Boolean,
    val details: String? = null,
    val requestId: String? = null,
    val frameSeq: Long? = null,
    val treeChanged: Boolean? = null,
    val settled: Boolean? = null
)
