/*
 * Runs the recorder's desktop session and client loops against StandInServer, which sends scripted
 * messages and queues each message the client sends for next() to read in order. The tests pin
 * down ordering: a frame before the answer to an action that changed the UI, none before an
 * assertion's answer, and a frame after reconnecting.
 */
package ai.tellavo.recorderclient

import androidx.compose.ui.test.runComposeUiTest
import com.atiurin.ultron.core.compose.ComposeTestContainer
import example.ExampleUi
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.measureTimeMillis
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RecorderLoopsTest {
    /**
     * The node tree as JSON text, so a test can search it for a displayed string.
     */
    private val JsonObject.nodeText get() = getValue("node").toString()

    /**
     * Checks only the request id and success flag of an answer.
     */
    private fun assertAnswer(answer: JsonObject, requestId: String, success: Boolean) {
        assertEquals(JsonPrimitive(requestId), answer["requestId"])
        assertEquals(JsonPrimitive(success), answer["success"])
    }

    // The frame a click makes comes before the click's answer, which names it.
    private fun assertClickAnsweredAfterItsFrame(server: StandInServer): JsonObject {
        val afterClick = server.next()
        assertTrue("Count: 1" in afterClick.nodeText)
        val clicked = server.next()
        assertAnswer(clicked, "r1", true)
        // The answer's frameSeq matches the frame's, tying the answer to the capture it caused.
        assertEquals(afterClick["frameSeq"], clicked["frameSeq"])
        assertEquals(JsonPrimitive(true), clicked["treeChanged"])
        return clicked
    }

    @Test
    fun `desktop session sends frames on change and answers each command`() {
        // r3 carries an unknown action type, FLY, and is answered with a failure.
        val server = StandInServer(
            listOf(
                STREAM_CONFIG,
                command("r1", "counter", CLICK),
                command("r2", "counter", hasText("Count: 9")),
                command("r3", "counter", """{"kind":"Action","type":"FLY"}"""),
            )
        )
        runComposeUiTest {
            setContent { ExampleUi() }
            ComposeTestContainer.init(this)
            // Returns once the stand-in has had its last answer and closed the connection.
            runDesktopRecorderSession(this, server.port, streamingIntervalMs = 50)
        }
        server.stop()

        val first = server.next()
        // Under STREAM_CONFIG the frame carries no screenshot.
        assertNull(first["screenshotBase64"])
        assertTrue("Count: 0" in first.nodeText)
        assertEquals(JsonPrimitive(true), assertClickAnsweredAfterItsFrame(server)["settled"])
        // An assertion changes nothing, so no frame comes before its answer.
        val asserted = server.next()
        assertAnswer(asserted, "r2", false)
        assertTrue("Tellavo displayed text assertion failed" in asserted.getValue("details").toString())
        assertAnswer(server.next(), "r3", false)
        // Nothing else was sent: no frame for the failed assertion or the unknown action.
        assertTrue(server.messages.isEmpty())
    }

    @Test
    fun `background client answers commands, reconnects with a frame and force sends`() {
        // r3 has a locator with no value and no command data, and is answered with a failure.
        val first = StandInServer(
            listOf(
                STREAM_CONFIG,
                command("r1", "counter", CLICK),
                command("r2", "counter", """{"kind":"Assertion","type":"IS_DISPLAYED"}"""),
                """{"requestId":"r3","locator":{"kind":"ComposeTestTagLocator"}}""",
            )
        )
        runComposeUiTest {
            setContent { ExampleUi() }
            ComposeTestContainer.init(this)
            // A long interval keeps the streaming loop from racing the post-action capture.
            val client = runRecorderClient(first.port, streamingInterval = 10.seconds) as CMPRecorderWebSocketClient
            try {
                // Waits until all scripted commands are answered, so stopping the server forces a
                // reconnect to the second one on the same port.
                first.awaitDone()
                first.stop()
                // Only the source is taken from a partial config.
                val second = StandInServer(
                    listOf(
                        """{"type":"session_config","screenMirroringSource":"screenshot"}""",
                        command("r4", "counter", hasText("Count: 9")),
                    ),
                    port = first.port,
                )
                // After reconnecting, the client sends the current UI, already showing r1's click,
                // with a screenshot as the new config asks.
                val restored = second.next()
                assertNotNull(restored["screenshotBase64"])
                assertTrue("Count: 1" in restored.nodeText)
                // The stand-in waits on the failing r4 for the whole retry time, so this frame lands first.
                runBlocking { client.forceSendCurrentData() }
                second.awaitDone()
                second.stop()
                val forced = second.next()
                // A forced send repeats the unchanged tree.
                assertEquals(restored["node"], forced["node"])
                assertAnswer(second.next(), "r4", false)
            } finally {
                client.stop()
            }
        }

        // The first server's messages are read after the Compose test ends.
        assertNull(first.next()["screenshotBase64"])
        // Here settled is only checked to be present, where the desktop session sends true.
        assertNotNull(assertClickAnsweredAfterItsFrame(first)["settled"])
        val asserted = first.next()
        assertAnswer(asserted, "r2", true)
        // An assertion answer carries no frame sequence.
        assertNull(asserted["frameSeq"])
        assertAnswer(first.next(), "r3", false)
    }

    @Test
    fun `blocking client stays connected for the given seconds`() = runComposeUiTest {
        setContent { ExampleUi() }
        ComposeTestContainer.init(this)
        val frames = AtomicInteger()
        val port = freePort()
        val server = startListeningServer(port, frames)
        val took = measureTimeMillis { runRecorderClientBlocking(port, durationSeconds = 2) }
        server.stop(0, 500)
        assertTrue(took >= 2_000, "returned after $took ms")
        // The server counts exactly one frame over the two seconds.
        assertEquals(1, frames.get())
    }

    @Test
    fun `connection check answers true with a server up and false with none`() = runComposeUiTest {
        setContent { ExampleUi() }
        ComposeTestContainer.init(this)
        val port = freePort()
        val server = startListeningServer(port, AtomicInteger())
        assertTrue(runBlocking { testConnection(port) })
        server.stop(0, 500)
        assertFalse(runBlocking { testConnection(port) })
    }
}
