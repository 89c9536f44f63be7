/*
 * Stand-in for Ultron's Compose lists, written for this project: Ultron is not served here. An
 * item is a node interaction of its own, found inside the list, so every action and assertion
 * of a node works on it too.
 */
package com.atiurin.ultron.core.compose.list

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.performScrollToNode
import com.atiurin.ultron.core.compose.ComposeTestContainer
import com.atiurin.ultron.core.compose.nodeinteraction.UltronComposeSemanticsNodeInteraction
import com.atiurin.ultron.core.compose.operation.UltronComposeOperationResult

fun composeList(listMatcher: SemanticsMatcher, useUnmergedTree: Boolean = false): UltronComposeList =
    UltronComposeList(listMatcher, useUnmergedTree)

class UltronComposeList(val listMatcher: SemanticsMatcher, val useUnmergedTree: Boolean) {
    fun item(itemMatcher: SemanticsMatcher): UltronComposeListItem = UltronComposeListItem(this, itemMatcher)
}

class UltronComposeListItem(
    private val list: UltronComposeList,
    itemMatcher: SemanticsMatcher
) : UltronComposeSemanticsNodeInteraction(itemMatcher and hasAnyAncestor(list.listMatcher), list.useUnmergedTree) {

    /**
     * The same object seen as a plain node interaction, so a handler set on the item applies.
     */
    val itemUltronComposeInteraction: UltronComposeSemanticsNodeInteraction
        get() = this

    override fun withResultHandler(handler: (UltronComposeOperationResult) -> Unit): UltronComposeListItem =
        apply { super.withResultHandler(handler) }

    /**
     * The child is looked up after its item, so the list is scrolled to the item first.
     */
    fun getChild(childMatcher: SemanticsMatcher): UltronComposeSemanticsNodeInteraction =
        object : UltronComposeSemanticsNodeInteraction(childMatcher and hasAnyAncestor(semanticsMatcher), useUnmergedTree) {
            override fun semanticsNodeInteraction(): SemanticsNodeInteraction {
                scrollListToItem()
                return super.semanticsNodeInteraction()
            }
        }

    /**
     * A lazy list composes only the rows in view, so the list is first scrolled to the item; a
     * list that can't scroll there leaves the lookup to fail on its own.
     */
    override fun semanticsNodeInteraction(): SemanticsNodeInteraction {
        scrollListToItem()
        return super.semanticsNodeInteraction()
    }

    private fun scrollListToItem() {
        runCatching {
            ComposeTestContainer.getProvider().onNode(list.listMatcher, useUnmergedTree).performScrollToNode(semanticsMatcher)
        }
    }
}
