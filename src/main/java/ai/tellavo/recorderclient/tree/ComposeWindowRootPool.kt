/*
 * Matches Compose semantics roots to the view containers that host them, handing each pooled entry
 * out at most once. The pool copies the given list and shrinks it as takeFor removes matches, so
 * the order of calls decides which container gets a root that fits several.
 */
package ai.tellavo.recorderclient.tree

import ai.tellavo.recordercore.models.api.ApiSemanticsNode
import ai.tellavo.recordercore.models.api.ApiUiNode
import ai.tellavo.recordercore.models.entity.Bounds

import kotlin.math.abs

/**
 * Hands out Compose roots to view containers. Each call to [takeFor] removes and
 * returns the remaining root whose on-screen bounds lie inside the container and
 * whose edges are closest to the container's edges.
 */
public class ComposeWindowRootPool(roots: List<ApiSemanticsNode>) {

  private val remainingRoots: MutableList<ApiSemanticsNode> = roots.toMutableList()

  public fun takeFor(viewContainer: ApiUiNode): ApiSemanticsNode? {
    val viewBounds = viewContainer.bounds ?: return null
    val matchingIndex = remainingRoots
      .indices
      .mapNotNull { index ->
        val composeBounds = remainingRoots[index].boundsOnScreen() ?: return@mapNotNull null
        if (!contains(viewBounds, composeBounds)) return@mapNotNull null
        index to edgeDistanceTo(viewBounds, composeBounds)
      }
      .minByOrNull { it.second }
      ?.first ?: -1
    return matchingIndex.takeIf { it >= 0 }?.let(remainingRoots::removeAt)
  }

  /**
   * Uses size plus on-screen position from dimensions, and falls back to the window-based
   * boundsInRoot only when dimensions is null.
   */
  private fun ApiSemanticsNode.boundsOnScreen(): Bounds? = dimensions
    ?.let { d ->
      Bounds(
        top = d.positionY,
        bottom = d.positionY + d.height,
        left = d.positionX,
        right = d.positionX + d.width
      )
    }
    ?: boundsInRoot

  private fun contains(bounds: Bounds, other: Bounds): Boolean =
    bounds.top <= other.top &&
    bounds.left <= other.left &&
    bounds.right >= other.right &&
    bounds.bottom >= other.bottom

  /**
   * Sum of the four absolute edge gaps; for a view spanning 0..100 on both axes and a root
   * spanning 10..100, this gives 10 + 10 + 0 + 0 = 20.
   */
  private fun edgeDistanceTo(bounds: Bounds, other: Bounds): Float =
    abs(bounds.top - other.top) +
    abs(bounds.left - other.left) +
    abs(bounds.right - other.right) +
    abs(bounds.bottom - other.bottom)

}
