package ai.tellavo.recordercore.models.entity

import kotlinx.serialization.Serializable

/**
 * Where a node's displayed text comes from.
 */
@Serializable
enum class TextSource {
    DIRECT,
    DESCENDANT,
    MERGED_FROM_DESCENDANTS
}
