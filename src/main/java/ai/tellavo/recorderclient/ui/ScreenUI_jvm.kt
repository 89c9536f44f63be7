/*
 * Bridges the Compose test container to a text-friendly screenshot: the first root node is
 * captured, converted to an AWT image, PNG-encoded in memory, then Base64-encoded.
 */
package ai.tellavo.recorderclient.ui

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst

import com.atiurin.ultron.core.compose.ComposeTestContainer

import java.io.ByteArrayOutputStream
import java.util.Base64

import javax.imageio.ImageIO

// Captures the root node as a PNG and returns it Base64-encoded; empty string when unavailable or on failure.
fun getScreenBase64(): String {
    // Checked first so an uninitialized container returns an empty string without asking for a
    // provider.
    if (!ComposeTestContainer.isInitialized()) return ""
    return try {
        // Only the first matching root is used; if none match, the resulting exception falls into
        // the catch below.
        val rootInteraction = ComposeTestContainer.getProvider().onAllNodes(isRoot()).onFirst()
        val screenImage = rootInteraction.captureToImage()
        val awtImage = screenImage.toAwtImage()
        val outputStream = ByteArrayOutputStream()
        ImageIO.write(awtImage, "png", outputStream)
        Base64.getEncoder().encodeToString(outputStream.toByteArray())
    } catch (e: Throwable) {
        ""
    }
}
