/*
 * Creates bounded channels for commands, tree requests and outbound frames, and drains outbound
 * frames through a sender, shutting the channel down if sending fails.
 */
package ai.tellavo.recorderclient.internal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel

/**
 * Up to 32 commands buffer before a sender suspends; tree requests and frames hold one pending
 * element each.
 */
private const val WEB_SOCKET_COMMAND_CAPACITY = 32
private const val TREE_REQUEST_CAPACITY = 1
private const val OUTBOUND_FRAME_CAPACITY = 1

internal fun <T> newWebSocketCommandChannel(): Channel<T> = Channel(WEB_SOCKET_COMMAND_CAPACITY)

internal fun <T> newTreeRequestChannel(): Channel<T> = Channel(TREE_REQUEST_CAPACITY)

internal fun <T> newOutboundFrameChannel(): Channel<T> = Channel(OUTBOUND_FRAME_CAPACITY)

internal suspend fun <T> sendOutboundFrames(
    outbound: Channel<T>,
    sendFrame: suspend (T) -> Unit
) {
    var failure: Throwable? = null
    try {
        // The loop ends normally only once the channel is closed and emptied.
        for (frame in outbound) {
            sendFrame(frame)
        }
    } catch (cause: Throwable) {
        // Catches everything, cancellation included, so the channel is shut down before the error
        // is rethrown.
        failure = cause
    } finally {
        val originalFailure = failure
        if (originalFailure != null) {
            // Close and cancel the channel with the failure so producers stop, then propagate it.
            outbound.close(originalFailure)
            outbound.cancel(
                originalFailure as? CancellationException
                    ?: CancellationException("Outbound sender failed", originalFailure)
            )
            throw originalFailure
        }
    }
}
