package ai.tellavo.recorderclient

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.sync.withLock

/**
 * Manages the inbound message loop for an active WebSocket connection session.
 *
 * Sets the connection as active, receives the handshake (SessionConfig), starts streaming,
 * and dispatches incoming text frames to the command handler until the session's
 * incoming channel is closed.
 *
 * @param client The WebSocket client managing connection state and streaming
 */
internal class CMPRecorderWebSocketClientConnectionLoop(
    private val client: CMPRecorderWebSocketClient
) {

    /**
     * Processes incoming WebSocket messages in an active connection.
     *
     * @param session The active [DefaultClientWebSocketSession] to read incoming frames from
     */
    suspend operator fun invoke(session: DefaultClientWebSocketSession) {
        println("WebSocket connection established successfully")

        // Reset reconnection counter on successful connection
        client.currentReconnectAttempt = 0

        // Set connection as active and log if connection was restored
        val connectionRestored = client.setConnectionActive(session)
        if (connectionRestored) {
            println("Connection restored after disconnection - will force send data")
        }

        // This must run before startStreaming so streaming uses the server's settings. It also
        // consumes the first frame, which keeps the loop below from treating it as a command.
        with(client) { session.receiveSessionConfigOrDefault() }
        println("Starting streaming for new connection...")
        // connectionRestored makes streaming force a send after a reconnect.
        client.startStreaming(session, connectionRestored)

        // This runs until the incoming channel closes. Non-text frames are ignored.
        for (frame in session.incoming) {
            if (frame is Frame.Text) {
                val message = frame.readText()
                client.handleWebSocketCommand(message) { sending ->
                    // serialize outbound sends on this session
                    client.webSocketOutboundMutex.withLock {
                        session.send(Frame.Text(sending))
                    }
                }
            }
        }
    }

}
