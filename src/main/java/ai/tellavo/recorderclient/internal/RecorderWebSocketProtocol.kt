/*
 * Converts JSON text messages into recorder command models and writes command results back as
 * JSON. An incoming message is sorted into one of three ParsedCommandPayload shapes by which
 * locator keys it contains. Locators and command data are then decoded by their "kind" string,
 * recursing into nested locators. Responses are written with null fields left out. The object
 * keeps no mutable state beyond one shared Json configuration, and bad input raises exceptions
 * everywhere except extractRequestId, which turns them into null.
 */
package ai.tellavo.recorderclient.internal

import ai.tellavo.recordercore.models.CommandData
import ai.tellavo.recordercore.models.CommandRequest
import ai.tellavo.recordercore.models.CommandResponse
import ai.tellavo.recordercore.models.CommandType
import ai.tellavo.recordercore.models.ListItemChildCommandRequest
import ai.tellavo.recordercore.models.ListItemCommandRequest
import ai.tellavo.recordercore.models.locator.ComposeLocator
import ai.tellavo.recordercore.models.locator.Locator
import ai.tellavo.recordercore.models.locator.UiAutomatorLocator
import ai.tellavo.recordercore.models.locator.ViewLocator
import ai.tellavo.recordercore.models.locator.WebLocator

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stateless singleton, so every method can be called from any thread without setup or call order.
 */
internal object RecorderWebSocketProtocol {
    /**
     * Shared by the parse methods; isLenient relaxes the accepted syntax, while extra keys are
     * harmless anyway because the parsers read only the fields they name.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Picks the payload shape from which keys are present, then requires all the fields that shape
     * needs. Example: an object with listLocator, itemLocator, itemChildLocator and data becomes
     * ListItemChild. Without itemChildLocator it becomes ListItem. With neither key it becomes
     * Single and must carry "locator". A root that is not a JSON object throws from jsonObject.
     */
    fun parseCommandPayload(message: String): ParsedCommandPayload {
        val root = json.parseToJsonElement(message).jsonObject
        return when {
            // Checked before itemLocator because child payloads also carry itemLocator; reversing
            // the order would decode them as ListItem and drop the child locator. Presence of the
            // key alone decides, so a JSON null here still selects this branch and then fails in
            // requireObject.
            root.containsKey("itemChildLocator") -> {
                ParsedCommandPayload.ListItemChild(
                    request = ListItemChildCommandRequest(
                        listLocator = parseLocator(root.requireObject("listLocator")),
                        itemLocator = parseLocator(root.requireObject("itemLocator")),
                        itemChildLocator = parseLocator(root.requireObject("itemChildLocator")),
                        data = parseCommandData(root.requireObject("data")),
                        requestId = root.optionalString("requestId"),
                    )
                )
            }

            root.containsKey("itemLocator") -> {
                ParsedCommandPayload.ListItem(
                    request = ListItemCommandRequest(
                        listLocator = parseLocator(root.requireObject("listLocator")),
                        itemLocator = parseLocator(root.requireObject("itemLocator")),
                        data = parseCommandData(root.requireObject("data")),
                        requestId = root.optionalString("requestId"),
                    )
                )
            }

            else -> {
                ParsedCommandPayload.Single(
                    request = CommandRequest(
                        locator = parseLocator(root.requireObject("locator")),
                        data = parseCommandData(root.requireObject("data")),
                        requestId = root.optionalString("requestId"),
                    )
                )
            }
        }
    }

    /**
     * "success" is always written; each optional field is added only when non-null, so absent
     * values are missing keys rather than JSON nulls. Example: success=true, requestId="r1", rest
     * null gives {"success":true,"requestId":"r1"}.
     */
    fun encodeResponse(response: CommandResponse): String = buildJsonObject {
        put("success", response.success)
        response.details?.let { put("details", it) }
        response.requestId?.let { put("requestId", it) }
        response.frameSeq?.let { put("frameSeq", it) }
        response.treeChanged?.let { put("treeChanged", it) }
        response.settled?.let { put("settled", it) }
    }.toString()

    /**
     * Any failure, such as malformed JSON, a non-object root or a non-primitive requestId, yields
     * null instead of an exception, so this can be used on messages parseCommandPayload rejects. A
     * numeric requestId comes back as its text, e.g. 7 gives "7".
     */
    fun extractRequestId(message: String): String? {
        return runCatching {
            json.parseToJsonElement(message).jsonObject.optionalString("requestId")
        }.getOrNull()
    }

    private fun parseCommandData(data: JsonObject): CommandData {
        // Only the part after the last dot is matched, so "Action" and "pkg.Action" both decode as
        // Action, while the error message reports the full original kind.
        return when (data.requireString("kind").shortKindName()) {
            "Action" -> CommandData.Action(
                type = parseCommandType(data.requireString("type")),
                text = data.optionalString("text"),
            )

            "Assertion" -> CommandData.Assertion(
                type = parseCommandType(data.requireString("type")),
                expectedValue = data.optionalString("expectedValue"),
            )

            else -> error("Unsupported command data kind: ${data.requireString("kind")}")
        }
    }

    /**
     * Matches the enum constant name exactly and case-sensitively, and rethrows the library's
     * IllegalArgumentException as an IllegalStateException naming the bad value.
     */
    private fun parseCommandType(value: String): CommandType {
        return try {
            CommandType.valueOf(value)
        } catch (e: IllegalArgumentException) {
            error("Unsupported command type: $value")
        }
    }

    /**
     * Kind strings here must match exactly; unlike command data, no prefix is stripped.
     * "UiWebNode" and "WebNode" both decode to WebLocator.WebNode. For ResourceIdLocator, a
     * missing type name defaults to "id" and a missing entry name falls back to resourceIdName, so
     * {"resourceIdName":"btn","resourceId":5} yields type "id" and entry "btn". View context
     * locators accept an absent or null baseLocator, but the Compose ones require it.
     */
    private fun parseLocator(locator: JsonObject): Locator {
        return when (val kind = locator.requireString("kind")) {
            "ViewResourceIdLocator" -> ViewLocator.ResourceIdLocator(
                resourceIdName = locator.requireString("resourceIdName"),
                resourceId = locator.requireInt("resourceId"),
                resourceIdPackageName = locator.optionalString("resourceIdPackageName"),
                resourceIdTypeName = locator.optionalString("resourceIdTypeName") ?: "id",
                resourceIdEntryName = locator.optionalString("resourceIdEntryName")
                    ?: locator.requireString("resourceIdName"),
            )

            "ViewTextLocator" -> ViewLocator.TextLocator(value = locator.requireString("value"))
            "ViewContentDescLocator" -> ViewLocator.ContentDescLocator(value = locator.requireString("value"))
            "ViewClassNameLocator" -> ViewLocator.ClassNameLocator(className = locator.requireString("className"))
            "ViewBoundsLocator" -> ViewLocator.BoundsLocator(
                left = locator.requireFloat("left"),
                top = locator.requireFloat("top"),
                right = locator.requireFloat("right"),
                bottom = locator.requireFloat("bottom"),
            )
            "ViewCombinedPropertiesLocator" -> ViewLocator.CombinedPropertiesLocator(
                locators = locator.requireArray("locators").map {
                    // Each element must itself decode to a View locator; a Compose or UiAutomator
                    // kind inside a View combination fails in parseViewLocator.
                    parseViewLocator(it.jsonObject)
                }
            )
            "ViewParentContextLocator" -> ViewLocator.ParentContextLocator(
                baseLocator = locator.optionalObject("baseLocator")?.let(::parseViewLocator),
                parentLocator = parseViewLocator(locator.requireObject("parentLocator")),
            )
            "ViewAncestorContextLocator" -> ViewLocator.AncestorContextLocator(
                baseLocator = locator.optionalObject("baseLocator")?.let(::parseViewLocator),
                ancestorLocator = parseViewLocator(locator.requireObject("ancestorLocator")),
            )
            "ViewSiblingContextLocator" -> ViewLocator.SiblingContextLocator(
                baseLocator = locator.optionalObject("baseLocator")?.let(::parseViewLocator),
                siblingLocator = parseViewLocator(locator.requireObject("siblingLocator")),
            )
            "ViewDescendantContextLocator" -> ViewLocator.DescendantContextLocator(
                baseLocator = locator.optionalObject("baseLocator")?.let(::parseViewLocator),
                descendantLocator = parseViewLocator(locator.requireObject("descendantLocator")),
            )
            "ViewUndefined" -> ViewLocator.Undefined

            "ComposeTextLocator" -> ComposeLocator.TextLocator(value = locator.requireString("value"))
            "ComposeContentDescLocator" -> ComposeLocator.ContentDescLocator(value = locator.requireString("value"))
            "ComposeTestTagLocator" -> ComposeLocator.TestTagLocator(value = locator.requireString("value"))
            "ComposeRoleLocator" -> ComposeLocator.RoleLocator(role = locator.requireString("role"))
            "ComposeBoundsLocator" -> ComposeLocator.BoundsLocator(
                left = locator.requireFloat("left"),
                top = locator.requireFloat("top"),
                right = locator.requireFloat("right"),
                bottom = locator.requireFloat("bottom"),
            )
            "ComposeCombinedPropertiesLocator" -> ComposeLocator.CombinedPropertiesLocator(
                locators = locator.requireArray("locators").map { parseComposeLocator(it.jsonObject) }
            )
            "ComposeAncestorContextLocator" -> ComposeLocator.AncestorContextLocator(
                baseLocator = parseComposeLocator(locator.requireObject("baseLocator")),
                ancestorLocator = parseComposeLocator(locator.requireObject("ancestorLocator")),
            )
            "ComposeParentContextLocator" -> ComposeLocator.ParentContextLocator(
                baseLocator = parseComposeLocator(locator.requireObject("baseLocator")),
                parentLocator = parseComposeLocator(locator.requireObject("parentLocator")),
            )
            "ComposeSiblingContextLocator" -> ComposeLocator.SiblingContextLocator(
                baseLocator = parseComposeLocator(locator.requireObject("baseLocator")),
                siblingLocator = parseComposeLocator(locator.requireObject("siblingLocator")),
            )
            "ComposeDescendantContextLocator" -> ComposeLocator.DescendantContextLocator(
                baseLocator = parseComposeLocator(locator.requireObject("baseLocator")),
                descendantLocator = parseComposeLocator(locator.requireObject("descendantLocator")),
            )
            "ComposeUndefined" -> ComposeLocator.Undefined

            "UiAutomatorText" -> UiAutomatorLocator.Text(value = locator.requireString("value"))
            "UiAutomatorDesc" -> UiAutomatorLocator.Desc(value = locator.requireString("value"))
            "UiAutomatorResId" -> UiAutomatorLocator.ResId(
                resourcePackageName = locator.optionalString("packageName"),
                name = locator.requireString("resourceIdName"),
            )
            "UiAutomatorClassName" -> UiAutomatorLocator.ClassName(value = locator.requireString("value"))
            "UiAutomatorCombinedPropertiesLocator" -> UiAutomatorLocator.CombinedPropertiesLocator(
                locators = locator.requireArray("locators").map { parseUiAutomatorLocator(it.jsonObject) }
            )
            "UiAutomatorUndefined" -> UiAutomatorLocator.Undefined

            "UiWebNode", "WebNode" -> WebLocator.WebNode(
                nodeId = locator.requireString("nodeId"),
                label = locator.optionalString("label"),
            )
            "UiWebUndefined" -> WebLocator.Undefined

            else -> error("Unsupported locator kind: $kind")
        }
    }

    /**
     * Reuses the full dispatcher and then narrows the result, which keeps nested locators within
     * one family; a valid locator of another family fails with this message rather than a kind
     * error.
     */
    private fun parseViewLocator(locator: JsonObject): ViewLocator =
        parseLocator(locator) as? ViewLocator ?: error("Expected ViewLocator")

    private fun parseComposeLocator(locator: JsonObject): ComposeLocator =
        parseLocator(locator) as? ComposeLocator ?: error("Expected ComposeLocator")

    private fun parseUiAutomatorLocator(locator: JsonObject): UiAutomatorLocator =
        parseLocator(locator) as? UiAutomatorLocator ?: error("Expected UiAutomatorLocator")

    /**
     * A missing key gives the "Missing object field" message, but a present value that is not an
     * object, including JSON null, throws from the library's jsonObject accessor instead.
     */
    private fun JsonObject.requireObject(key: String): JsonObject =
        this[key]?.jsonObject ?: error("Missing object field: $key")

    // A JSON null (or the literal "null") counts as an absent object.
    private fun JsonObject.optionalObject(key: String): JsonObject? =
        this[key]?.takeUnless { it is JsonPrimitive && it.content == "null" }?.jsonObject

    /**
     * Same split as requireObject: a missing key raises this message, and a non-array value throws
     * from jsonArray.
     */
    private fun JsonObject.requireArray(key: String): JsonArray =
        this[key]?.jsonArray ?: error("Missing array field: $key")

    /**
     * contentOrNull turns JSON null into null, so a null value is reported as missing. Numbers and
     * booleans are returned as their text, e.g. 5 becomes "5". An object or array value throws
     * from jsonPrimitive.
     */
    private fun JsonObject.requireString(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull ?: error("Missing string field: $key")

    /**
     * Absent key and JSON null both give null; other primitives are returned as text, and a
     * non-primitive value still throws.
     */
    private fun JsonObject.optionalString(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNull

    /**
     * A value intOrNull cannot read as an Int produces the same "Missing int field" message as an
     * absent key.
     */
    private fun JsonObject.requireInt(key: String): Int =
        this[key]?.jsonPrimitive?.intOrNull ?: error("Missing int field: $key")

    /**
     * Reads through the text content, so both 12.5 and "12.5" parse to 12.5f. Unparsable text or
     * JSON null is reported as a missing field.
     */
    private fun JsonObject.requireFloat(key: String): Float =
        this[key]?.jsonPrimitive?.contentOrNull?.toFloatOrNull()
            ?: error("Missing float field: $key")

    // Drops any qualifying prefix, e.g. "a.b.Action" -> "Action".
    private fun String.shortKindName(): String = substringAfterLast('.')
}
