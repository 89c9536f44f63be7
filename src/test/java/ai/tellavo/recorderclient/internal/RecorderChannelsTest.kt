/*
 * Checks how sendOutboundFrames drains an outbound channel through a send function. A throwing
 * send closes the channel and the very same exception escapes. Closing the channel ends the loop
 * only after every buffered frame was sent, in order.
 */
package ai.tellavo.recorderclient.internal

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecorderChannelsTest {
    @Test
    fun `a send failure closes the channel and is rethrown as it was`() = runBlocking {
        val outbound = newOutboundFrameChannel<String>()
        val failure = IllegalStateException("socket gone")
        outbound.send("first")
        // assertThrows takes a plain lambda, hence the inner runBlocking around the suspending
        // sender.
        val thrown = assertThrows(IllegalStateException::class.java) {
            runBlocking { sendOutboundFrames(outbound) { throw failure } }
        }
        assertSame(failure, thrown)
        assertTrue(outbound.isClosedForSend)
    }

    @Test
    fun `a closed channel ends the sender after every frame went out`() = runBlocking {
        val outbound = newWebSocketCommandChannel<String>()
        listOf("a", "b").forEach { outbound.send(it) }
        outbound.close()
        val sent = mutableListOf<String>()
        sendOutboundFrames(outbound) { sent += it }
        assertEquals(listOf("a", "b"), sent)
    }
}
