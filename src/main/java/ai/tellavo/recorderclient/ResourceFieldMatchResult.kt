/*
 * Four outcomes of looking up a resource field and comparing its value.
 */
package ai.tellavo.recorderclient

enum class ResourceFieldMatchResult {
    MATCH,
    FIELD_NOT_FOUND,
    VALUE_MISMATCH,
    LOOKUP_ERROR
}
