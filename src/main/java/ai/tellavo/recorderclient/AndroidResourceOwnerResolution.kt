/*
 * Holds a resolved resource owner package, which is source-addressable only when no warning was
 * recorded.
 */
package ai.tellavo.recorderclient

data class AndroidResourceOwnerResolution(
    val packageName: String?,
    val warningReason: ResourceResolutionWarningReason? = null
) {
    val isSourceAddressable: Boolean
        get() = warningReason == null
}
