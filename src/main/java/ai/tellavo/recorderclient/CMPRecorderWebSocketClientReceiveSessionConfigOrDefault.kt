package ai.tellavo.recorderclient

import ai.tellavo.recordercore.models.api.SessionConfig
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Reads the first frame from the server and, if it is a session_config JSON message,
 * overrides the default values of [client.screenMirroringSource],
 * [client.useUnmergedTree], and [client.idleTimeoutMs]. If the first frame is not
 * session_config, logs and leaves the defaults.
 *
 * @param webSocketSession The active WebSocket session to read from
 * @param json The Json instance for deserializing SessionConfig
 * @param client The WebSocket client to update on success; otherwise the request is logged and defaults are kept
 */
internal class CMPRecorderWebSocketClientReceiveSessionConfigOrDefault(
    private val webSocketSession: WebSocketSession,
    private val client: CMPRecorderWebSocketClient,
    private val json: Json,
) {

    suspend operator fun invoke() {
        // Suspends until the server sends its first frame. That frame is consumed here, so the
        // command loop never sees it.
        val frame = webSocketSession.incoming.receive()
        // A non-text first frame is dropped without logging, and all defaults stay.
        if (frame !is Frame.Text) return
        val text = frame.readText()
        // Any decode failure gives null and falls through to the generic path below.
        val config = runCatching {
            json.decodeFromString(SessionConfig.serializer(), text)
        }.getOrNull()
        if (config?.type != "session_config") {
            val jsonObj = runCatching { json.decodeFromString(JsonObject.serializer(), text) }.getOrNull()
            // toString() on a JSON string primitive keeps its quotes: "abc" prints as "\"abc\"",
            // so the quotes are trimmed.
            val type = jsonObj?.get("type")?.toString()?.trim('"')
            val source = jsonObj?.get("screenMirroringSource")?.toString()?.trim('"')
            // The generic path applies only screenMirroringSource. useUnmergedTree and
            // idleTimeoutMs keep their defaults.
            if (type == "session_config" && source != null) {
                client.stateMutex.withLock { client.screenMirroringSource = source }
                println("Session config (generic) received: screenMirroringSource=$source")
            } else {
                println("First server message is not session_config, keeping default screenMirroringSource=${client.screenMirroringSource}")
            }
            return
        }
        // All three fields are set under one lock, so readers never see a partial update.
        client.stateMutex.withLock {
            client.screenMirroringSource = config.screenMirroringSource
            client.useUnmergedTree = config.useUnmergedTree
            client.idleTimeoutMs = config.idleTimeoutMs
        }
        println("Session config received: screenMirroringSource=${config.screenMirroringSource} useUnmergedTree=${config.useUnmergedTree} idleTimeoutMs=${config.idleTimeoutMs}")
    }

}
