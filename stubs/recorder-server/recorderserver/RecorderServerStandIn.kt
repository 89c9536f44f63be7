/*
 * Stand-in for the recorder server, written for this project: the real server, which commands the
 * client, is not rebuilt here. It serves ws://127.0.0.1:PORT/compose-tree, sends the first line of
 * a file of JSON lines as the session config, waits for the first frame, then sends each other
 * line once the answer to the one before has come (the message carrying "success"). It prints
 * every text message it receives, a screenshot by its length only, and after the last answer it
 * closes the connection. The file is played once: a later connection is closed at once.
 *
 * Run: recorderserver.RecorderServerStandInKt PORT COMMAND_FILE
 */
package recorderserver

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun main(args: Array<String>) {
    val port = args[0].toInt()
    val lines = File(args[1]).readLines().filter { it.isNotBlank() }
    val done = CountDownLatch(1)
    val server = startRecorderServerStandIn(port, lines, ::println) { done.countDown() }
    println("Recorder server stand-in listening on ws://127.0.0.1:$port/compose-tree")
    done.await()
    server.stop(0, 500)
}

/**
 * Plays the lines on the first connection; print gets each received message as shown, and onDone runs
 * once the last answer has come and the connection is closed.
 */
fun startRecorderServerStandIn(
    port: Int,
    lines: List<String>,
    print: (String) -> Unit,
    onDone: () -> Unit
): EmbeddedServer<*, *> = embeddedServer(CIO, configure = {
    connector {
        host = "127.0.0.1"
        this.port = port
    }
    // The stand-in closes its connections itself, so a restart on the same port must not wait them out.
    reuseAddress = true
}) {
    install(WebSockets)
    val played = AtomicBoolean(false)
    routing {
        webSocket("/compose-tree") {
            if (played.getAndSet(true)) return@webSocket close()
            send(Frame.Text(lines.first()))
            receiveUntil(print) { true }
            for (command in lines.drop(1)) {
                send(Frame.Text(command))
                receiveUntil(print) { "success" in it }
            }
            close()
            onDone()
        }
    }
}.start(wait = false)

// Prints each text message until one of them satisfies isLast.
private suspend fun WebSocketSession.receiveUntil(print: (String) -> Unit, isLast: (JsonObject) -> Boolean) {
    while (true) {
        val frame = incoming.receive() as? Frame.Text ?: continue
        val message = Json.parseToJsonElement(frame.readText()).jsonObject
        val screenshot = message["screenshotBase64"]?.jsonPrimitive?.content
        print(
            if (screenshot == null) message.toString()
            else JsonObject(message + ("screenshotBase64" to JsonPrimitive("<${screenshot.length} chars>"))).toString()
        )
        if (isLast(message)) return
    }
}
