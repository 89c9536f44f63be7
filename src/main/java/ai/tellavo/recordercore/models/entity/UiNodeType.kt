/*
 * Marks a UI node as a Compose node or a native view.
 */
package ai.tellavo.recordercore.models.entity

import kotlinx.serialization.Serializable

@Serializable
enum class UiNodeType {
    Compose,
    View
}
