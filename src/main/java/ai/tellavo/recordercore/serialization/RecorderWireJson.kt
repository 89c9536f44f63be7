package ai.tellavo.recordercore.serialization

import kotlinx.serialization.json.Json

/**
 * Null fields are left off the wire, and keys this side does not know are skipped.
 */
private val recorderWireJson = Json {
    explicitNulls = false
    ignoreUnknownKeys = true
}

fun getRecorderWireJson(): Json = recorderWireJson
