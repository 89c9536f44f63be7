/*
 * Stand-in for Ultron's matcher extensions, written for this project: Ultron is not served here.
 */
package com.atiurin.ultron.extensions

import androidx.compose.ui.test.SemanticsMatcher
import com.atiurin.ultron.core.compose.nodeinteraction.UltronComposeSemanticsNodeInteraction

fun SemanticsMatcher.ultronInteraction(): UltronComposeSemanticsNodeInteraction =
    UltronComposeSemanticsNodeInteraction(this)

fun SemanticsMatcher.withUseUnmergedTree(useUnmergedTree: Boolean): UltronComposeSemanticsNodeInteraction =
    UltronComposeSemanticsNodeInteraction(this, useUnmergedTree)
