/*
 * Keeps a WebSocket connection to a local server on path /compose-tree and reconnects after
 * errors. While connected it streams UI frames, each made of the Compose tree and an optional
 * screenshot, whenever the tree's content fingerprint changes, and it answers commands sent by the
 * server. start launches a reconnection loop in a coroutine scope, and each open session is handed
 * to CMPRecorderWebSocketClientConnectionLoop. The streaming loop, forced sends and post-action
 * captures all record what they sent in lastSentTreeFingerprint, lastScreenshot and
 * lastSentFrameSeq, and resetConnectionState clears those records on each disconnect. stop cancels
 * the scope and closes the HTTP client, and a later start builds new ones. The top-level functions
 * get a client through recorderClient, init and start it, and stop it on cancellation or after a
 * fixed sleep.
 */
package ai.tellavo.recorderclient

import ai.tellavo.recorderclient.internal.RecorderWebSocketProtocol
import ai.tellavo.recorderclient.tree.getComposeTreeWithHierarchy
import ai.tellavo.recorderclient.tree.foldToApiUiNode
import ai.tellavo.recorderclient.ui.getScreenBase64
import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.api.ApiUiFrameData
import ai.tellavo.recordercore.models.api.contentFingerprint
import ai.tellavo.recordercore.models.locator.Locator
import ai.tellavo.recordercore.serialization.getRecorderWireJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.http.HttpMethod
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.awaitCancellation
import kotlin.time.toDuration
import kotlin.time.DurationUnit

class CMPRecorderWebSocketClient : RecorderWebSocketClient {
     /**
      * Read on every connection attempt, so a new value takes effect at the next attempt without a
      * restart.
      */
     override var port = 9095

     /**
      * The streaming loop waits this long after every iteration, whether it sent, skipped or
      * failed.
      */
     override var streamingInterval: Duration = 1.seconds

     override var deviceId: String = "test-device-001"

     /**
      * Combined with a null lastSentTreeFingerprint, it selects the "Initial data send" reason and
      * forces a send after every reset.
      */
     private val forceSendOnStart = true

     /**
      * Passes a lambda instead of the flag's current value, so the executor reads useUnmergedTree
      * at call time rather than at construction.
      */
     val operationExecutor: OperationExecutor =
          provideOperationExecutor { useUnmergedTree }

     /**
      * A var because startConnectionLoop replaces it once stop has closed it.
      */
     private var client = newHttpClient()

     private fun newHttpClient() = HttpClient {
          install(WebSockets) {
               // Keep-alive pings every 20 seconds, which is 20000 ms.
               pingIntervalMillis = 20.seconds.inWholeMilliseconds
          }
     }

     /**
      * Cleared by stopStreaming and resetConnectionState, which ends the streaming loop at its
      * next condition check.
      */
     private var isStreaming = false
     private var streamingJob: Job? = null
     private var reconnectionJob: Job? = null

     /**
      * SupervisorJob keeps a failing child, such as the streaming job, from cancelling the
      * reconnection loop that shares this scope.
      */
     private var scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

     private var isRunning = false
     /**
      * At Integer.MAX_VALUE the retry limit is effectively never reached, because the counter
      * grows only by one per failed attempt.
      */
     private var maxReconnectAttempts = Integer.MAX_VALUE
     /**
      * Applied only after a failed or broken connection. A session that ends normally is retried
      * at once.
      */
     private var reconnectDelay = 5.seconds
     /**
      * Reset to 0 by startConnectionLoop and incremented before each delayed retry.
      */
     internal var currentReconnectAttempt = 0
     /**
      * Null means nothing has been sent since the last reset.
      */
     @Volatile private var lastSentTreeFingerprint: String? = null
     /**
      * Unlike the fingerprint, this is updated even when a streaming iteration skips sending.
      */
     @Volatile private var lastScreenshot: String? = null
     @Volatile private var isConnected = false
     @Volatile private var currentSession: WebSocketSession? = null
     /**
      * Set by resetConnectionState and read-and-cleared by setConnectionActive to tell a first
      * connection from a reconnection.
      */
     @Volatile private var wasDisconnected = false
     /**
      * Guards the connection flags and the last-sent records so that a reset and an update cannot
      * interleave.
      */
     internal val stateMutex = Mutex()
     /**
      * Serializes outbound frames, so pings, streamed frames and forced sends never interleave on
      * the session.
      */
     internal val webSocketOutboundMutex = Mutex()

     /**
      * With the default "screenshot" value, conditionalScreenshotCapture is given this source on
      * every capture. The session config wait keeps the current value when it times out.
      */
     @Volatile internal var screenMirroringSource: String = "screenshot"
     @Volatile internal var useUnmergedTree: Boolean = true
     /**
      * Upper bound in milliseconds passed to awaitIdle after each successful mutating command.
      */
     @Volatile internal var idleTimeoutMs: Long = 2000L

     /**
      * Echoed as frameSeq when a post-action capture finds the tree unchanged. It stays 0 until
      * the first sequenced frame is sent.
      */
     @Volatile private var lastSentFrameSeq: Long = 0L

     /**
      * Built on first use. If no platform waiter exists, it waits for the same tree fingerprint
      * the streaming loop uses to stop changing.
      */
     private val idleWaiter: UiIdleWaiter by lazy {
          platformUiIdleWaiter() ?: FingerprintStabilityIdleWaiter(
               fingerprint = {
                    contentFingerprint(getComposeTreeWithHierarchy(useUnmergedTree))
               },
          )
     }

     /**
      * Mutates this instance and returns it for chaining. It does not restart a loop that is
      * already running.
      */
     override fun init(
          port: Int,
          streamingInterval: Duration,
          deviceId: String,
     ): RecorderWebSocketClient {
          this.port = port
          this.streamingInterval = streamingInterval
          this.deviceId = deviceId
          return this
     }

     /**
      * Reset connection state - called when connection is lost or failed.
      */
     private suspend fun resetConnectionState() {
          // Clearing the fingerprint makes the next streaming loop treat its first iteration as an
          // initial send, so the server always gets a full frame after a reconnect.
          stateMutex.withLock {
               isStreaming = false
               isConnected = false
               currentSession = null
               wasDisconnected = true
               lastSentTreeFingerprint = null
               lastScreenshot = null
          }
     }

     /**
      * Set connection as active - called when new connection is successfully established.
      * Returns flag indicating if this is a reconnection (was previously disconnected).
      */
     internal suspend fun setConnectionActive(session: WebSocketSession): Boolean {
          // Read and clear happen in one locked step. After a failure, the first call returns true
          // and any later call returns false until the next reset.
          return stateMutex.withLock {
               val wasReconnection = wasDisconnected
               isConnected = true
               currentSession = session
               wasDisconnected = false
               return@withLock wasReconnection
          }
     }

     /**
      * Starts the WebSocket client with automatic reconnection
      */
     private fun startConnectionLoop() {
          // A second start while running only logs. Because the flag is not locked, concurrent
          // starts from different threads are not excluded.
          if (isRunning) {
               println("Client is already running")
               return
          }

          isRunning = true

          // stop() cancels the scope and closes the HTTP client, so a start after it takes new ones.
          if (!scope.isActive) {
               scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
               client = newHttpClient()
          }

          // Each start begins counting retries from zero again.
          currentReconnectAttempt = 0

          // Each pass opens one session and blocks in webSocket until the session ends or throws,
          // then loops while isRunning holds.
          reconnectionJob = scope.launch {
               while (isRunning) {
                    try {
                         println("Connecting to WebSocket server on localhost:$port... (attempt ${currentReconnectAttempt + 1})")

                         client.webSocket(
                              method = HttpMethod.Get,
                              host = "localhost",
                              port = port,
                              path = "/compose-tree"
                         ) {
                              // Only an exception reaches the delay below; a normal return from
                              // this block starts the next attempt immediately.
                              CMPRecorderWebSocketClientConnectionLoop(this@CMPRecorderWebSocketClient)(this)

                         }
                         // The server closed the session: the next connection is a reconnection
                         // and gets a forced send.
                         resetConnectionState()

                    } catch (e: Exception) {
                         // stop sets isRunning false before cancelling, so the cancellation lands
                         // here and the branch below exits the loop instead of retrying.
                         println("WebSocket connection error: ${e.message}")

                         // Reset connection state when connection fails
                         resetConnectionState()

                         // Stop streaming when connection is lost
                         println("Connection lost, streaming stopped for current session, cache cleared")

                         // With the default limit the else branch is never reached in practice.
                         // With a limit of 3, the fourth failure stops the client.
                         if (isRunning && currentReconnectAttempt < maxReconnectAttempts) {
                              currentReconnectAttempt++
                              println("Attempting to reconnect in ${reconnectDelay.inWholeSeconds} seconds... (attempt $currentReconnectAttempt)")
                              delay(reconnectDelay)
                         } else if (!isRunning) {
                              println("Client stopped, exiting reconnection loop")
                              break
                         } else {
                              println("Max reconnection attempts reached, stopping client")
                              // Clearing isRunning also makes isConnected() report false from now
                              // on.
                              isRunning = false
                              break
                         }
                    }
               }
          }

          // Returns at once. Connecting happens on the background scope, so the caller cannot
          // assume a session exists yet.
          println("WebSocket client started in background")
     }

     override fun start() {
          startConnectionLoop()
     }

     /**
      * Start sending data when compose tree changes
      */
     fun startStreaming(session: WebSocketSession, forceFirstSend: Boolean = false) {
          // cancel does not wait, so the old loop may still finish its current step while the new
          // one starts.
          streamingJob?.cancel()

          // The old and new loops share this flag, so any later stopStreaming or reset ends both
          // of them.
          isStreaming = true

          streamingJob = scope.launch {
               println("Starting data streaming with interval: $streamingInterval")

               // If this is a reconnection, force send on first iteration
               var shouldForceFirst = forceFirstSend

               while (isStreaming) {
                    try {
                         val currentComposeTree = getComposeTreeWithHierarchy(useUnmergedTree)

                         // Captured on every iteration, even when nothing is sent, so
                         // lastScreenshot always holds the newest capture.
                         val currentScreenshot = conditionalScreenshotCapture(screenMirroringSource) { getScreenBase64() }

                         val currentTreeFingerprint =
                              contentFingerprint(currentComposeTree)
                         val hasTreeChanged = lastSentTreeFingerprint != currentTreeFingerprint
                         // Example: after a reset, lastSentTreeFingerprint is null and the current
                         // fingerprint differs, so both hasTreeChanged and the initial condition
                         // hold.
                         val shouldSendData = hasTreeChanged || (forceSendOnStart && lastSentTreeFingerprint == null) || shouldForceFirst

                         if (shouldSendData) {
                              // The checks run in order, so a forced first send reports
                              // "Connection restored" even when the tree also changed.
                              val reason = when {
                                   shouldForceFirst -> "Connection restored - force send"
                                   forceSendOnStart && lastSentTreeFingerprint == null -> "Initial data send"
                                   hasTreeChanged -> "Compose tree changed"
                                   else -> "Unknown reason"
                              }

                              println("Detected changes in Compose tree, sending updated data... Reason: $reason")

                              // A sequence number is taken only for frames actually built for
                              // sending.
                              val frameSeq = FrameSequence.next()
                              val data = ApiUiFrameData(
                                   timestamp = Clock.System.now().toEpochMilliseconds(),
                                   deviceId = deviceId,
                                   screenshotBase64 = currentScreenshot,
                                   node = currentComposeTree.foldToApiUiNode(),
                                   frameSeq = frameSeq,
                              )

                              val jsonData = getRecorderWireJson().encodeToString(ApiUiFrameData.serializer(), data)
                              try {
                                   webSocketOutboundMutex.withLock {
                                        session.send(Frame.Text(jsonData))
                                   }
                                   // The records are updated only after send returns, so a failed
                                   // send leaves the old fingerprint and the frame is retried
                                   // later.
                                   stateMutex.withLock {
                                        lastSentTreeFingerprint = currentTreeFingerprint
                                        lastScreenshot = currentScreenshot
                                        lastSentFrameSeq = frameSeq
                                   }

                                   // Reset force flag after first send
                                   if (shouldForceFirst) {
                                        shouldForceFirst = false
                                   }

                                   println("Data sent successfully at ${data.timestamp}")
                              } catch (e: CancellationException) {
                                   // A cancelled loop leaves the shared state to the loop that
                                   // replaced it or to stop().
                                   throw e
                              } catch (e: Exception) {
                                   // The reset clears isStreaming and the records, and the break
                                   // ends this loop. The next connection starts a new loop with a
                                   // fresh initial send.
                                   println("Error sending data: ${e.message}")
                                   resetConnectionState()
                                   break
                              }
                         } else {
                              println("No changes detected, skipping data send")
                              // Only the screenshot changes here. The fingerprint and frame number
                              // stay those of the last frame actually sent.
                              stateMutex.withLock {
                                   lastScreenshot = currentScreenshot
                              }
                         }

                         delay(streamingInterval)
                    } catch (e: Exception) {
                         // Errors from tree capture or fingerprinting only skip this iteration. A
                         // CancellationException thrown by the delay above also lands here, and
                         // the delay below rethrows it because the job is cancelled, so the loop
                         // still ends.
                         println("Error during streaming: ${e.message}")
                         delay(streamingInterval)
                    }
               }
          }
     }

     /**
      * Whether screenshots should be captured for the current stream session.
      */
     private fun shouldCaptureScreenshot(): Boolean = screenMirroringSource != "stream"

     /** Short bounded wait for an optional session config; defaults apply on timeout or failure. */
     internal suspend fun WebSocketSession.receiveSessionConfigOrDefault() {
          val waitMs = 2_000L
          val json = Json { ignoreUnknownKeys = true }
          try {
               withTimeout(waitMs) {
                    CMPRecorderWebSocketClientReceiveSessionConfigOrDefault(this@receiveSessionConfigOrDefault, this@CMPRecorderWebSocketClient, json)()
               }
          } catch (e: Exception) {
               println("Failed to receive session config, defaulting screenMirroringSource=$screenMirroringSource: ${e.message}")
          }
     }

     /**
      * Stop sending data
      */
     private fun stopStreaming() {
          // Clearing the flag as well as cancelling makes a loop that is mid-iteration exit at its
          // next check.
          isStreaming = false
          streamingJob?.cancel()
          streamingJob = null

          println("Data streaming stopped")
     }

     /**
      * Captures the current tree and screenshot, sends them on the current session and records
      * them as the last sent state.
      */
     suspend fun forceSendCurrentData() {
          // The tree and screenshot are captured before the session check. With no session, error
          // throws and the catch below logs it instead of propagating.
          try {
               val currentComposeTree = getComposeTreeWithHierarchy()
               val currentScreenshot = getScreenBase64()

               val data = ApiUiFrameData(
                    timestamp = Clock.System.now().toEpochMilliseconds(),
                    deviceId = deviceId,
                    screenshotBase64 = currentScreenshot,
                    node = currentComposeTree.foldToApiUiNode(),
               )

               val jsonData = getRecorderWireJson().encodeToString(ApiUiFrameData.serializer(), data)

               println("Force sending current data...")
               val session = currentSession ?: error("No active connection")
               webSocketOutboundMutex.withLock {
                    session.send(Frame.Text(jsonData))
               }
               // Recorded only after a successful send, so the streaming loop will not resend the
               // same tree.
               lastSentTreeFingerprint =
                    contentFingerprint(currentComposeTree)
               lastScreenshot = currentScreenshot
               println("Force data sent successfully at ${data.timestamp}")

          } catch (e: Exception) {
               println("Error force sending data: ${e.message}")
          }
     }

     /**
      * Stops the WebSocket client
      */
     override fun stop() {
          // Cleared first, so the reconnection loop's catch path breaks instead of scheduling a
          // retry.
          isRunning = false

          stopStreaming()

          // Cancel reconnection job if active
          reconnectionJob?.cancel()
          reconnectionJob = null

          // Cancels every child job. Because the scope is then inactive, startConnectionLoop
          // creates a fresh scope and HTTP client on the next start.
          scope.cancel()

          client.close()

          println("WebSocket client stopped and closed")
     }

     /**
      * Handles incoming WebSocket commands from the server
      * @param message JSON message from server
      */
     suspend fun handleWebSocketCommand(message: String, send: suspend (String) -> Unit) {
          // Extracted before parsing, so even an unparseable command gets an error response
          // carrying its request id.
          val commandIdForErrors = RecorderWebSocketProtocol.extractRequestId(message)
          try {
               val command = RecorderWebSocketProtocol.parseCommandPayload(message)
               println("Received command payload: $command")

               val operationResponse = command.execute(operationExecutor)
               // Only successful mutating commands trigger a capture. Read-only or failed commands
               // answer with null frameSeq, treeChanged and settled.
               val postAction = if (command.isMutatingAction && operationResponse.success) {
                    capturePostActionState(send)
               } else {
                    null
               }
               // Prefers the parsed request id and falls back to the one extracted from the raw
               // text.
               val commandResponse = CommandResponse(
                    success = operationResponse.success,
                    details = operationResponse.details,
                    requestId = command.requestId ?: commandIdForErrors,
                    frameSeq = postAction?.frameSeq,
                    treeChanged = postAction?.treeChanged,
                    settled = postAction?.settled,
               )

               val resp = RecorderWebSocketProtocol.encodeResponse(commandResponse)
               // Sent after capturePostActionState, so the server receives any new frame before
               // the response that names its frameSeq.
               send(resp)
               println("Command executed, response: $commandResponse")
          } catch (e: Exception) {
               println("Error handling WebSocket command: ${e.message}")
               // The error response carries no post-action fields.
               val errorResponse = CommandResponse(
                    success = false,
                    details = e.message,
                    requestId = commandIdForErrors,
               )
               val resp = RecorderWebSocketProtocol.encodeResponse(errorResponse)
               send(resp)
          }
     }

     /**
      * After a mutating action: wait for UI idle, then capture tree (+ screenshot only if fingerprint changed).
      * Sends a frame on this connection before the command response when the tree changed.
      */
     private suspend fun capturePostActionState(
          send: suspend (String) -> Unit,
     ): PostActionState? {
          return try {
               // The tree is captured whether or not the UI settled, and settled tells the server
               // which of the two happened.
               val settled = idleWaiter.awaitIdle(idleTimeoutMs)
               val currentComposeTree = getComposeTreeWithHierarchy(useUnmergedTree)
               val fingerprint =
                    contentFingerprint(currentComposeTree)
               val treeChanged = fingerprint != lastSentTreeFingerprint
               // An unchanged tree sends nothing and takes no screenshot. It reports the previous
               // frame number, so a command can point to a frame sent earlier.
               if (!treeChanged) {
                    return PostActionState(
                         frameSeq = lastSentFrameSeq,
                         treeChanged = false,
                         settled = settled,
                    )
               }
               // Screenshots are taken only for changed trees, which keeps unchanged results
               // cheap.
               val screenshot = conditionalScreenshotCapture(screenMirroringSource) { getScreenBase64() }
               val frameSeq = FrameSequence.next()
               val frame = ApiUiFrameData(
                    timestamp = Clock.System.now().toEpochMilliseconds(),
                    deviceId = deviceId,
                    screenshotBase64 = screenshot,
                    node = currentComposeTree.foldToApiUiNode(),
                    frameSeq = frameSeq,
               )
               val json = getRecorderWireJson().encodeToString(ApiUiFrameData.serializer(), frame)
               // Goes through the caller's send function, before the records are updated and
               // before the command response.
               send(json)
               stateMutex.withLock {
                    lastSentTreeFingerprint = fingerprint
                    lastScreenshot = screenshot
                    lastSentFrameSeq = frameSeq
               }
               PostActionState(frameSeq, treeChanged = true, settled = settled)
          } catch (e: Exception) {
               println("Post-action capture failed: ${e.message}")
               null
          }
     }

     /**
      * Carries the three values that handleWebSocketCommand copies into CommandResponse.
      */
     private data class PostActionState(
          val frameSeq: Long,
          val treeChanged: Boolean,
          val settled: Boolean,
     )

     /**
     * Perform an action on element
     */
     suspend fun performAction(locator: Locator, action: CommandData.Action): CommandResponse? {
        /**
         * Delegates directly to the executor. No frame capture follows, unlike commands that
         * arrive through handleWebSocketCommand.
         */
        return operationExecutor.performAction(locator, action)
    }

    /**
     * Perform an assertion on element
     */
    suspend fun performAssertion(locator: Locator, assertion: CommandData.Assertion): CommandResponse? {
       return operationExecutor.performAssertion(locator, assertion)
    }

     /**
      * Check if client is connected and streaming
      */
     override fun isConnected(): Boolean = isConnected && isRunning

     /**
      * Send a ping to test connection health
      */
     override suspend fun ping(): Boolean {
          // Copied to a local so that a concurrent reset cannot null it between the check and the
          // send.
          val session = currentSession
          return if (session != null && isConnected) {
               try {
                    // The payload is a text marker plus epoch milliseconds, encoded as bytes.
                    val pingData = "test-ping-${Clock.System.now().toEpochMilliseconds()}".encodeToByteArray()
                    webSocketOutboundMutex.withLock {
                         session.send(Frame.Ping(pingData))
                    }
                    println("Ping sent successfully with data: ${pingData.decodeToString()}")
                    // True means the ping frame was written, not that a pong came back.
                    true
               } catch (e: Exception) {
                    println("Failed to send ping: ${e.message}")
                    false
               }
          } else {
               println("No active connection to ping")
               false
          }
     }

}

/**
 * A new client on each read, so no instance is shared between starts.
 */
val recorderClient: RecorderWebSocketClient
    get() = getRecorderClient()

// Starts the recorder client and returns it
fun runRecorderClient(
    port: Int = 9095,
    streamingInterval: kotlin.time.Duration = 300.toDuration(DurationUnit.MILLISECONDS),
    deviceId: String = "test-device-001"
): RecorderWebSocketClient {
    ensureRecorderSessionEnabled()
    println("Starting RecorderWebSocketClient...")
    println("Port: $port")
    println("Streaming interval: $streamingInterval")
    println("Device ID: $deviceId")

    // Each read of recorderClient yields a new client, and this local shadows the top-level
    // property.
    val recorderClient = recorderClient.init(
        port = port,
        streamingInterval = streamingInterval,
        deviceId = deviceId
    )

    // Returns right after start. The connection forms in the background.
    recorderClient.start()
    return recorderClient
}

/**
 * Blocks the calling thread in runBlocking. It can never return normally, only end by cancellation
 * or an exception.
 */
fun runRecorder(
    port: Int = 9095,
    streamingInterval: kotlin.time.Duration = 300.toDuration(DurationUnit.MILLISECONDS),
    deviceId: String = "test-device-001"
): Nothing {
    runBlocking {
        runRecorderClientUntilCancelled(
            port = port,
            streamingInterval = streamingInterval,
            deviceId = deviceId
        )
    }
}

suspend fun runRecorderClientUntilCancelled(
    port: Int = 9095,
    streamingInterval: kotlin.time.Duration = 300.toDuration(DurationUnit.MILLISECONDS),
    deviceId: String = "test-device-001"
): Nothing {
    // The client starts before the suspension below, so it runs while this coroutine waits.
    val recorderClient = runRecorderClient(
        port = port,
        streamingInterval = streamingInterval,
        deviceId = deviceId
    )

    try {
        // Suspends until this coroutine is cancelled. The finally block then stops the client, so
        // cancelling the caller tears the connection down.
        awaitCancellation()
    } finally {
        recorderClient.stop()
    }
}

// Starts the recorder client, lets it run for durationSeconds, then stops it
fun runRecorderClientBlocking(
    port: Int = 9095,
    streamingInterval: kotlin.time.Duration = 1.toDuration(DurationUnit.SECONDS),
    deviceId: String = "test-device-001",
    durationSeconds: Long = 30L
) {
    println("Starting RecorderWebSocketClient for $durationSeconds seconds...")
    println("Port: $port")
    println("Streaming interval: $streamingInterval")
    println("Device ID: $deviceId")

    // Gets a new client each call, so earlier runs never share state with this one.
    val recorderClient = recorderClient.init(
        port = port,
        streamingInterval = streamingInterval,
        deviceId = deviceId
    )

    try {
        // Start the client
        recorderClient.start()

        println("Client started, running for $durationSeconds seconds...")
        // Blocks the thread for durationSeconds times 1000 ms. The default of 30 gives 30000 ms,
        // during which the client runs on its own scope.
        Thread.sleep(durationSeconds * 1000)

    } catch (e: Exception) {
        println("Error running recorder client: ${e.message}")
    } finally {
        // Stop the client
        recorderClient.stop()
        println("Client stopped after $durationSeconds seconds")
    }
}

// Utility function for testing the connection
suspend fun testConnection(port: Int = 9095, host: String = "localhost"): Boolean {
    return try {
        // Uses a new client under the device id "connection-test", separate from any running
        // recorder.
        val testClient = recorderClient.init(
            port = port,
            streamingInterval = 1.toDuration(DurationUnit.SECONDS),
            deviceId = "connection-test"
        )

        testClient.start()
        // A fixed 2000 ms wait. A connection that takes longer makes the test report false.
        delay(2000) // Wait for connection

        val isConnected = testClient.isConnected()
        // Ping is tried only when connected, so a false result can mean either no connection or a
        // failed ping.
        val pingResult = if (isConnected) testClient.ping() else false

        // Stopped before the result is printed. The function returns true only when both the
        // connection and the ping succeeded.
        testClient.stop()

        println("Connection test result: connected=$isConnected, ping=$pingResult")
        isConnected && pingResult
    } catch (e: Exception) {
        println("Connection test failed: ${e.message}")
        false
    }
}
