/*
 * Stand-in for Ultron, written for this project: Ultron is not served here. Holds the Compose
 * test that every interaction of the stand-in looks its nodes up in.
 */
package com.atiurin.ultron.core.compose

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider

object ComposeTestContainer {
    @Volatile
    private var provider: SemanticsNodeInteractionsProvider? = null

    /**
     * The caller hands in the test it runs, for example from inside runComposeUiTest.
     */
    fun init(composeUiTest: ComposeUiTest) {
        provider = composeUiTest
    }

    fun isInitialized(): Boolean = provider != null

    fun getProvider(): SemanticsNodeInteractionsProvider =
        provider ?: error("ComposeTestContainer is not initialized: call ComposeTestContainer.init(composeUiTest) first")
}
