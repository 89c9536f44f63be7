/*
 * Only an exact "stream" source skips the callback and yields null; any other value captures a
 * screenshot.
 */
package ai.tellavo.recorderclient

internal fun conditionalScreenshotCapture(
    screenMirroringSource: String,
    takeScreenshot: () -> String
): String? {
    return if (screenMirroringSource == "stream") null else takeScreenshot()
}
