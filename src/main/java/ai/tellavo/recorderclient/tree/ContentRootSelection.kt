/*
 * Returns the first child of content when both exist, otherwise root.
 */
package ai.tellavo.recorderclient.tree

public inline fun <T> selectFirstContentChildOrRoot(
  root: T,
  content: T?,
  firstChildOrNull: (T) -> T?
): T = content?.let(firstChildOrNull) ?: root
