/*
 * Returns a new CMPRecorderWebSocketClient on every call, typed as RecorderWebSocketClient.
 */
package ai.tellavo.recorderclient

fun getRecorderClient(): RecorderWebSocketClient {
    return CMPRecorderWebSocketClient()
}
