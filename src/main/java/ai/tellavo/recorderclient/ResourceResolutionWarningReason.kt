/*
 * Reasons for a resource resolution warning; plain values carrying no behavior.
 */
package ai.tellavo.recorderclient

enum class ResourceResolutionWarningReason {
    RESOURCE_METADATA_UNAVAILABLE,
    PUBLIC_R_FIELD_NOT_FOUND,
    R_FIELD_VALUE_MISMATCH,
    R_FIELD_LOOKUP_ERROR
}
