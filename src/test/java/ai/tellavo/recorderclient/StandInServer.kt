package ai.tellavo.recorderclient

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertTrue
import recorderserver.startRecorderServerStandIn

const val STREAM_CONFIG = """{"type":"session_config","screenMirroringSource":"stream","useUnmergedTree":true,"idleTimeoutMs":2000}"""
const val CLICK = """{"kind":"Action","type":"CLICK"}"""

/**
 * data is spliced in unquoted, so it must already be JSON, such as CLICK or hasText("x");
 * requestId and testTag are inserted without escaping.
 */
fun command(requestId: String, testTag: String, data: String) =
    """{"requestId":"$requestId","locator":{"kind":"ComposeTestTagLocator","value":"$testTag"},"data":$data}"""

fun hasText(expected: String) = """{"kind":"Assertion","type":"HAS_TEXT","expectedValue":"$expected"}"""

/**
 * The recorder server stand-in on a free loopback port, keeping what it receives.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/**
 * A server that sends the session config only and keeps each connection open, counting the
 * frames it gets.
 */
fun startListeningServer(port: Int, frames: AtomicInteger) = embeddedServer(CIO, port = port, host = "127.0.0.1") {
    install(WebSockets)
    routing {
        webSocket("/compose-tree") {
            send(Frame.Text(STREAM_CONFIG))
            // Only text frames are counted; the loop, and with it the connection, lasts until the
            // client closes the socket.
            for (frame in incoming) if (frame is Frame.Text) frames.incrementAndGet()
        }
    }
}.start(wait = false)

class StandInServer(lines: List<String>, val port: Int = freePort()) {
    val messages = LinkedBlockingQueue<JsonObject>()
    private val done = CountDownLatch(1)
    private val server = startRecorderServerStandIn(port, lines, { messages += Json.parseToJsonElement(it).jsonObject }) {
        done.countDown()
    }

    // Blocks up to 30 seconds for the next message, taking them in the order they arrived.
    fun next(): JsonObject = messages.poll(30, TimeUnit.SECONDS) ?: error("Nothing received")

    fun awaitDone() = assertTrue(done.await(60, TimeUnit.SECONDS), "the stand-in did not finish")

    fun stop() = server.stop(0, 500)
}
