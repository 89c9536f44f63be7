package ai.tellavo.recorderclient

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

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

    // The right-hand recorderClient is the outer declaration, because the local being declared is
    // not yet in scope.
    val recorderClient = recorderClient.init(
        port = port,
        streamingInterval = streamingInterval,
        deviceId = deviceId
    )

    recorderClient.start()
    return recorderClient
}

fun runRecorder(
    port: Int = 9095,
    streamingInterval: kotlin.time.Duration = 300.toDuration(DurationUnit.MILLISECONDS),
    deviceId: String = "test-device-001"
): Nothing {
    // Blocks the calling thread. The inner call only ends by throwing, so this never returns
    // normally and the Nothing type holds.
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
    val recorderClient = runRecorderClient(
        port = port,
        streamingInterval = streamingInterval,
        deviceId = deviceId
    )

    // Suspends until the coroutine is cancelled, then the finally block stops the client before
    // the cancellation propagates.
    try {
        awaitCancellation()
    } finally {
        recorderClient.stop()
    }
}

// Starts the recorder client and stops it again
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

    val recorderClient = recorderClient.init(
        port = port,
        streamingInterval = streamingInterval,
        deviceId = deviceId
    )

    // Exceptions from start are printed and not rethrown, and stop still runs in finally.
    try {
        // Start the client
        recorderClient.start()

        println("Client started, running for $durationSeconds seconds...")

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
        val testClient = recorderClient.init(
            port = port,
            streamingInterval = 1.toDuration(DurationUnit.SECONDS),
            deviceId = "connection-test"
        )

        testClient.start()
        // Waits a fixed two seconds before the connection is checked.
        delay(2000) // Wait for connection

        val isConnected = testClient.isConnected()
        // Ping is only tried when connected; otherwise the result is false.
        val pingResult = if (isConnected) testClient.ping() else false

        testClient.stop()

        println("Connection test result: connected=$isConnected, ping=$pingResult")
        isConnected && pingResult
    } catch (e: Exception) {
        println("Connection test failed: ${e.message}")
        false
    }
}
