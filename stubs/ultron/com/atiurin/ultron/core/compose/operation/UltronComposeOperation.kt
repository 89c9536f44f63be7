/*
 * Stand-in for Ultron's Compose operation types, written for this project: Ultron is not served
 * here. Node lookups hand on to Compose's own test API.
 */
package com.atiurin.ultron.core.compose.operation

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import com.atiurin.ultron.core.compose.ComposeTestContainer

enum class ComposeOperationType {
    TEXT_EQUALS,
    VALUE_EQUALS
}

data class UltronComposeOperationParams(
    val name: String,
    val description: String,
    val type: ComposeOperationType
)

/**
 * The outcome of one operation: every failure of its tries, the last one being the final.
 */
data class UltronComposeOperationResult(
    val success: Boolean,
    val exceptions: List<Throwable>
)

class UltronComposeCollectionInteraction(private val collection: SemanticsNodeInteractionCollection) {
    fun fetchSemanticNodes(): List<SemanticsNode> = collection.fetchSemanticsNodes()

    companion object {
        fun allNodes(matcher: SemanticsMatcher, useUnmergedTree: Boolean = false): UltronComposeCollectionInteraction =
            UltronComposeCollectionInteraction(ComposeTestContainer.getProvider().onAllNodes(matcher, useUnmergedTree))
    }
}
