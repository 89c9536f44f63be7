package ai.tellavo.recorderclient

import kotlin.time.Duration

/**
 * Contract for the recorder connection; on JVM, getRecorderClient supplies the implementation.
 */
interface RecorderWebSocketClient {
    val port: Int
    val streamingInterval: Duration
    val deviceId: String

    /**
     * Initializes the client with configuration.
     */
    fun init(port: Int, streamingInterval: Duration, deviceId: String): RecorderWebSocketClient

    /**
     * Starts the client and establishes the connection to the server.
     */
    fun start()

    /**
     * Stops the client and closes the connection.
     */
    fun stop()

    /**
     * Returns true if the client is connected to the server.
     */
    fun isConnected(): Boolean

    /**
     * Suspends, so it must be called from a coroutine; the Boolean reports the ping outcome.
     */
    suspend fun ping(): Boolean
}
