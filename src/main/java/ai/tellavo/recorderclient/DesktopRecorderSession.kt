package ai.tellavo.recorderclient

import ai.tellavo.recorderclient.internal.RecorderWebSocketProtocol
import ai.tellavo.recorderclient.tree.foldToApiUiNode
import ai.tellavo.recorderclient.tree.getComposeTreeWithHierarchy
import ai.tellavo.recorderclient.ui.getScreenBase64
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.SessionConfig
import ai.tellavo.recordercore.models.api.contentFingerprint
import ai.tellavo.recordercore.serialization.getRecorderWireJson

import androidx.compose.ui.test.ComposeUiTest

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.HttpMethod
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Desktop **WebSocket client** recorder loop (Compose Desktop / JVM) for tests that drive UI via
 * [ComposeUiTest]. Opens `ws://localhost:[port]/compose-tree`, executes incoming commands against
 * the live app via [provideOperationExecutor], and sends compose-tree frames only when the
 * tree's content fingerprint changes. Blocks the calling thread while the WebSocket is connected
 * and [keepRunning] returns true; gives up if no connection is made within 30 seconds.
 *
 * On connect, a `session_config` frame from the server may set the screen mirroring source:
 * `screenshot` (default) attaches a base-64 screenshot to each frame, `stream` omits it.
 *
 * @param streamingIntervalMs Sleep in milliseconds between iterations of the poll loop.
 * @param useUnmergedTree If true (default), uses the unmerged tree in [getComposeTreeWithHierarchy].
 * @param keepRunning Poll loop continues while this returns true (e.g. to exit when the owning window closes).
 */
public fun runDesktopRecorderSession(
    composeUiTest: ComposeUiTest,
    port: Int = 9095,
    deviceId: String = "desktop-undertest",
    streamingIntervalMs: Long = 300,
    useUnmergedTree: Boolean = true,
    keepRunning: () -> Boolean = { true },
) {
    // Commands and outgoing text cross between the network coroutine and the calling thread
    // through these queues, so commands always run on the calling thread and only the network
    // coroutine sends.
    val incomingCommands = ConcurrentLinkedQueue<String>()
    val outgoing = ConcurrentLinkedQueue<String>()
    val operationExecutor = provideOperationExecutor(useUnmergedTree = { useUnmergedTree })
    val json = getRecorderWireJson()
    val connected = AtomicBoolean(false)
    // Written by the network coroutine and read by the calling thread, so it needs an atomic
    // holder.
    val screenMirroringSource = AtomicReference("screenshot")

    val client = HttpClient {
        install(WebSockets)
    }
    val netScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Fingerprint and sequence number of the last frame sent; a new frame is only sent
    // when the fingerprint differs.
    var lastFingerprint: String? = null
    var lastSentFrameSeq = 0L

    // Captures the tree (plus a screenshot unless mirroring is "stream"), queues the frame
    // for sending and records its fingerprint and sequence number.
    fun captureAndSendFrame(): Long {
        val tree = getComposeTreeWithHierarchy(useUnmergedTree)
        val fingerprint = contentFingerprint(tree)
        val screenshot = if (screenMirroringSource.get() != "stream") {
            // A failed screenshot yields null instead of dropping the frame.
            runCatching { getScreenBase64() }.getOrNull()
        } else {
            null
        }
        val seq = FrameSequence.next()
        val frame = ApiUiFrameData(
            timestamp = Clock.System.now().toEpochMilliseconds(),
            deviceId = deviceId,
            screenshotBase64 = screenshot,
            node = tree.foldToApiUiNode(),
            frameSeq = seq,
        )
        outgoing.add(json.encodeToString(ApiUiFrameData.serializer(), frame))
        lastFingerprint = fingerprint
        lastSentFrameSeq = seq
        return seq
    }

    netScope.launch {
        runCatching {
            client.webSocket(method = HttpMethod.Get, host = "localhost", port = port, path = "/compose-tree") {
                // The first frame may carry the server's session config; only the mirroring
                // source is taken from it.
                runCatching {
                    // The first frame is consumed here and never queued as a command, whatever it
                    // holds. Receive or parse failures leave the default source.
                    val first = incoming.receive()
                    if (first is Frame.Text) {
                        val cfg = runCatching { json.decodeFromString(SessionConfig.serializer(), first.readText()) }.getOrNull()
                        if (cfg != null && cfg.type == "session_config") {
                            screenMirroringSource.set(cfg.screenMirroringSource)
                        }
                    }
                }

                // Set only after the config step, so the first captured frame already uses the
                // chosen mirroring source.
                connected.set(true)
                val sender = launch {
                    while (true) {
                        val next = outgoing.poll()
                        // The queue cannot suspend, so an empty poll backs off for 10 ms instead
                        // of spinning.
                        if (next != null) send(Frame.Text(next)) else delay(10)
                    }
                }
                try {
                    for (frame in incoming) {
                        when (frame) {
                            is Frame.Text -> incomingCommands.add(frame.readText())
                            else -> Unit
                        }
                    }
                } finally {
                    // The sender never ends on its own. Without this cancel, the webSocket block
                    // would wait on it and never return after the server closes.
                    sender.cancel()
                }
            }
        }
        // This is reached on a normal close and on a connection failure, because runCatching
        // swallows the error. Either way the poll loop then stops.
        connected.set(false)
    }

    try {
        // Wait for the WebSocket to be marked connected.
        val connectDeadline = System.currentTimeMillis() + 30_000
        // If the deadline passes without a connection, the next loop is skipped and the function
        // returns through the finally block.
        while (!connected.get() && System.currentTimeMillis() < connectDeadline && keepRunning()) {
            Thread.sleep(50)
        }

        while (connected.get() && keepRunning()) {
            val treePoll = getComposeTreeWithHierarchy(useUnmergedTree)
            // lastFingerprint starts null, so the first pass always sends a frame.
            if (contentFingerprint(treePoll) != lastFingerprint) {
                captureAndSendFrame()
            }

            while (true) {
                val incomingText = incomingCommands.poll() ?: break
                // The request id is extracted before parsing, so a command that fails to parse
                // still gets a response with its id.
                val incomingRequestId = RecorderWebSocketProtocol.extractRequestId(incomingText)
                val commandResponse = runCatching {
                    val commandPayload = RecorderWebSocketProtocol.parseCommandPayload(incomingText)
                    val baseResponse = commandPayload.execute(operationExecutor)
                    // After a successful mutating action, wait for idle and send a new frame only
                    // if the tree changed; the response carries the frame sequence number and
                    // whether the tree changed.
                    if (commandPayload.isMutatingAction && baseResponse.success) {
                        // Waiting for idle lets the action's recomposition land before the tree is
                        // fingerprinted again.
                        composeUiTest.waitForIdle()
                        val treeChanged = contentFingerprint(getComposeTreeWithHierarchy(useUnmergedTree)) != lastFingerprint
                        // When the tree is unchanged, this reports the last sent sequence, so the
                        // response still names the frame that matches the current UI.
                        val frameSeq = if (treeChanged) captureAndSendFrame() else lastSentFrameSeq
                        CommandResponse(
                            success = baseResponse.success,
                            details = baseResponse.details,
                            requestId = commandPayload.requestId ?: incomingRequestId,
                            frameSeq = frameSeq,
                            treeChanged = treeChanged,
                            settled = true,
                        )
                    } else {
                        CommandResponse(
                            success = baseResponse.success,
                            details = baseResponse.details,
                            requestId = commandPayload.requestId ?: incomingRequestId,
                        )
                    }
                }.getOrElse { e ->
                    CommandResponse(
                        success = false,
                        details = e.message,
                        requestId = incomingRequestId,
                    )
                }
                // Queued after any frame this command produced, so the single sender delivers the
                // frame first.
                outgoing.add(RecorderWebSocketProtocol.encodeResponse(commandResponse))
            }

            composeUiTest.waitForIdle()
            Thread.sleep(streamingIntervalMs)
        }
    } finally {
        netScope.cancel()
        client.close()
    }
}
