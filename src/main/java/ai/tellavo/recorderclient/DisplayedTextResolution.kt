/*
 * Bundles direct text, per-descendant text lists and a match flag.
 */
package ai.tellavo.recorderclient

internal data class DisplayedTextResolution(val directText: List<String>, val descendantTextNodes: List<List<String>>, val matches: Boolean)
