/*
 * Returns the given accessibility visibility flag unchanged, adding no extra checks.
 */
package ai.tellavo.recorderclient.tree

public fun accessibilityVisibility(isVisibleToUser: Boolean): Boolean = isVisibleToUser
