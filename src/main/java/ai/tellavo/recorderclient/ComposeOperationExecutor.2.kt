package ai.tellavo.recorderclient

import com.atiurin.ultron.core.compose.nodeinteraction.UltronComposeSemanticsNodeInteraction
import com.atiurin.ultron.core.compose.nodeinteraction.*

private fun UltronComposeSemanticsNodeInteraction.clickWithPosition(position: String) {
    // Matching is case-insensitive, and any unrecognised position, including an empty string,
    // falls back to a plain centre click rather than failing.
    when (position.uppercase()) {
        "CENTER" -> click()
        "TOP_LEFT" -> clickTopLeft()
        "TOP_CENTER" -> clickTopCenter()
        "TOP_RIGHT" -> clickTopRight()
        "CENTER_LEFT" -> clickCenterLeft()
        "CENTER_RIGHT" -> clickCenterRight()
        "BOTTOM_LEFT" -> clickBottomLeft()
        "BOTTOM_CENTER" -> clickBottomCenter()
        "BOTTOM_RIGHT" -> clickBottomRight()
        else -> click()
    }
}

/**
 * Same position names and centre fallback as clickWithPosition, so an unknown position still
 * long-clicks the centre.
 */
private fun UltronComposeSemanticsNodeInteraction.longClickWithPosition(position: String) {
    when (position.uppercase()) {
        "CENTER" -> longClick()
        "TOP_LEFT" -> longClickTopLeft()
        "TOP_CENTER" -> longClickTopCenter()
        "TOP_RIGHT" -> longClickTopRight()
        "CENTER_LEFT" -> longClickCenterLeft()
        "CENTER_RIGHT" -> longClickCenterRight()
        "BOTTOM_LEFT" -> longClickBottomLeft()
        "BOTTOM_CENTER" -> longClickBottomCenter()
        "BOTTOM_RIGHT" -> longClickBottomRight()
        else -> longClick()
    }
}

/**
 * Same position names and centre fallback as clickWithPosition, so an unknown position still
 * double-clicks the centre.
 */
private fun UltronComposeSemanticsNodeInteraction.doubleClickWithPosition(position: String) {
    when (position.uppercase()) {
        "CENTER" -> doubleClick()
        "TOP_LEFT" -> doubleClickTopLeft()
        "TOP_CENTER" -> doubleClickTopCenter()
        "TOP_RIGHT" -> doubleClickTopRight()
        "CENTER_LEFT" -> doubleClickCenterLeft()
        "CENTER_RIGHT" -> doubleClickCenterRight()
        "BOTTOM_LEFT" -> doubleClickBottomLeft()
        "BOTTOM_CENTER" -> doubleClickBottomCenter()
        "BOTTOM_RIGHT" -> doubleClickBottomRight()
        else -> doubleClick()
    }
}
