package ai.tellavo.recorderclient

import java.net.ServerSocket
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

fun command(requestId: String, testTag: String, data: String) =
    """{"requestId":"$requestId","locator":{"kind":"ComposeTestTagLocator","value":"$testTag"},"data":$data}"""

fun hasText(expected: String) = """{"kind":"Assertion","type":"HAS_TEXT","expectedValue":"$expected"}"""

/**
 * The recorder server stand-in on a free loopback port, keeping what it receives.
 */
class StandInServer(lines: List<String>, val port: Int = ServerSocket(0).use { it.localPort }) {
    val messages = LinkedBlockingQueue<JsonObject>()
    private val done = CountDownLatch(1)
    private val server = startRecorderServerStandIn(port, lines, { messages += Json.parseToJsonElement(it).jsonObject }) {
        done.countDown()
    }

    fun next(): JsonObject = messages.poll(30, TimeUnit.SECONDS) ?: error("Nothing received")

    fun awaitDone() = assertTrue(done.await(60, TimeUnit.SECONDS), "the stand-in did not finish")

    fun stop() = server.stop(0, 500)
}
