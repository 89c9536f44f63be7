/*
 * Attributes an Android resource, given by type, entry and id, to the package whose R class
 * declares it, using a caller-supplied matcher that checks one package's R field against the id.
 * Missing metadata returns a warning at once. Framework packages are checked only against the
 * public android package. Any other package first tries package prefixes derived from owner and
 * related class names, then falls back to the runtime package. Each outcome that is not a match
 * keeps a package name and carries a warning reason mapped from the matcher result.
 */
package ai.tellavo.recorderclient

object AndroidResourceOwnerResolver {
    private const val ANDROID_PACKAGE = "android"
    private const val ANDROID_INTERNAL_PACKAGE = "com.android.internal"

    fun resolve(
        runtimePackageName: String?,
        typeName: String?,
        entryName: String?,
        resourceId: Int?,
        ownerClassNames: List<String>,
        relatedClassNames: List<String> = emptyList(),
        resourceFieldMatch: (String?, String?, String?, Int?) -> ResourceFieldMatchResult
    ): AndroidResourceOwnerResolution {
        // Any missing piece makes a lookup impossible, so the matcher is never called and the
        // runtime package, which may be null, is returned with a warning.
        if (
            runtimePackageName == null ||
            typeName.isNullOrBlank() ||
            entryName.isNullOrBlank() ||
            resourceId == null
        ) {
            return AndroidResourceOwnerResolution(
                packageName = runtimePackageName,
                warningReason = ResourceResolutionWarningReason.RESOURCE_METADATA_UNAVAILABLE
            )
        }
        // Framework resources: a public android.R field wins, otherwise the resource is attributed to the internal package.
        if (runtimePackageName == ANDROID_PACKAGE || runtimePackageName == ANDROID_INTERNAL_PACKAGE) {
            return when (resourceFieldMatch(ANDROID_PACKAGE, typeName, entryName, resourceId)) {
                ResourceFieldMatchResult.MATCH -> AndroidResourceOwnerResolution(ANDROID_PACKAGE)
                ResourceFieldMatchResult.FIELD_NOT_FOUND -> AndroidResourceOwnerResolution(
                    packageName = ANDROID_INTERNAL_PACKAGE,
                    warningReason = ResourceResolutionWarningReason.PUBLIC_R_FIELD_NOT_FOUND
                )

                ResourceFieldMatchResult.VALUE_MISMATCH -> AndroidResourceOwnerResolution(
                    packageName = ANDROID_INTERNAL_PACKAGE,
                    warningReason = ResourceResolutionWarningReason.R_FIELD_VALUE_MISMATCH
                )

                ResourceFieldMatchResult.LOOKUP_ERROR -> AndroidResourceOwnerResolution(
                    packageName = ANDROID_INTERNAL_PACKAGE,
                    warningReason = ResourceResolutionWarningReason.R_FIELD_LOOKUP_ERROR
                )
            }
        }
        // Candidates come from owner names first, then related names, each giving its prefixes in
        // order. The runtime package is dropped because it is checked separately at the end, and
        // prefixes shared by several names are kept only once.
        val candidatePackages = (ownerClassNames + relatedClassNames)
            .asSequence()
            .flatMap { candidateResourcePackages(it).asSequence() }
            .filter { it != runtimePackageName }
            .distinct()

        // The sequence is lazy, so the matcher runs only until the first MATCH. Mismatches and
        // lookup errors for candidates are ignored rather than reported.
        candidatePackages.firstOrNull { packageName ->
            resourceFieldMatch(packageName, typeName, entryName, resourceId) == ResourceFieldMatchResult.MATCH
        }?.let { return AndroidResourceOwnerResolution(it) }
        // Only the runtime package's own outcome decides the warning, mirroring the framework
        // branch but keeping the runtime package name.
        return when (resourceFieldMatch(runtimePackageName, typeName, entryName, resourceId)) {
            ResourceFieldMatchResult.MATCH -> AndroidResourceOwnerResolution(runtimePackageName)
            ResourceFieldMatchResult.FIELD_NOT_FOUND -> AndroidResourceOwnerResolution(
                packageName = runtimePackageName,
                warningReason = ResourceResolutionWarningReason.PUBLIC_R_FIELD_NOT_FOUND
            )

            ResourceFieldMatchResult.VALUE_MISMATCH -> AndroidResourceOwnerResolution(
                packageName = runtimePackageName,
                warningReason = ResourceResolutionWarningReason.R_FIELD_VALUE_MISMATCH
            )

            ResourceFieldMatchResult.LOOKUP_ERROR -> AndroidResourceOwnerResolution(
                packageName = runtimePackageName,
                warningReason = ResourceResolutionWarningReason.R_FIELD_LOOKUP_ERROR
            )
        }
    }

    // Enclosing package prefixes of a class name, longest first, keeping only those with at least two segments.
    private fun candidateResourcePackages(name: String): List<String> {
        // A name without a dot has no package and yields nothing.
        val packageName = name.substringBeforeLast('.', missingDelimiterValue = "")
        if (packageName.isBlank()) {
            return emptyList()
        }
        val segments = packageName.split('.')
        // Example: com.example.ui.Main gives com.example.ui and com.example, while the lone com is
        // removed by the dot filter.
        return segments.indices
            .map { endIndex -> segments.take(segments.size - endIndex).joinToString(".") }
            .filter { candidate -> candidate.count { it == '.' } >= 1 }
    }
}
