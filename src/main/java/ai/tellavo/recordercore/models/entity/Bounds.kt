/*
 * A serializable rectangle given by its four edge coordinates.
 */
package ai.tellavo.recordercore.models.entity

import kotlinx.serialization.Serializable

@Serializable
data class Bounds(
    val top: Float,
    val bottom: Float,
    val left: Float,
    val right: Float
)
