/*
 * Checks how AndroidResourceOwnerResolver picks the package that owns a resource, using a fake
 * field lookup whose answer depends only on the package it is asked about.
 */
package ai.tellavo.recorderclient

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AndroidResourceOwnerResolverTest {
    /**
     * Fixes type "id" and value 7, so only the runtime package, owner classes and entry name vary
     * between cases.
     */
    private fun resolve(
        runtimePackage: String?,
        owners: List<String> = emptyList(),
        entryName: String? = "title",
        match: (String?) -> ResourceFieldMatchResult
    ) = AndroidResourceOwnerResolver.resolve(runtimePackage, "id", entryName, 7, owners) { pkg, _, _, _ -> match(pkg) }

    @Test
    fun `metadata and framework resources`() {
        // A blank entry name keeps the runtime package with a metadata warning, and the lookup
        // lambda, which throws, must not run.
        assertEquals(
            AndroidResourceOwnerResolution("com.app", ResourceResolutionWarningReason.RESOURCE_METADATA_UNAVAILABLE),
            resolve("com.app", entryName = " ") { error("no lookup without metadata") }
        )
        assertEquals(AndroidResourceOwnerResolution("android"), resolve("com.android.internal") { ResourceFieldMatchResult.MATCH })
        // For runtime package "android", each failed lookup result maps to its own warning and the
        // owner falls back to com.android.internal.
        mapOf(
            ResourceFieldMatchResult.FIELD_NOT_FOUND to ResourceResolutionWarningReason.PUBLIC_R_FIELD_NOT_FOUND,
            ResourceFieldMatchResult.VALUE_MISMATCH to ResourceResolutionWarningReason.R_FIELD_VALUE_MISMATCH,
            ResourceFieldMatchResult.LOOKUP_ERROR to ResourceResolutionWarningReason.R_FIELD_LOOKUP_ERROR,
        ).forEach { (result, reason) ->
            assertEquals(AndroidResourceOwnerResolution("com.android.internal", reason), resolve("android") { result })
        }
    }

    @Test
    fun `a candidate package of the owner classes wins, else the runtime package keeps it`() {
        val looked = mutableListOf<String?>()
        val found = resolve("com.app", owners = listOf("com.lib.ui.Button", "Plain")) { pkg ->
            looked += pkg
            if (pkg == "com.lib") ResourceFieldMatchResult.MATCH else ResourceFieldMatchResult.FIELD_NOT_FOUND
        }
        assertEquals(AndroidResourceOwnerResolution("com.lib"), found)
        // From "com.lib.ui.Button" the candidates are "com.lib.ui", then "com.lib", where the
        // match ends the search; "Plain" has no package and adds none.
        assertEquals(listOf("com.lib.ui", "com.lib"), looked)

        assertEquals(
            AndroidResourceOwnerResolution("com.app", ResourceResolutionWarningReason.R_FIELD_VALUE_MISMATCH),
            resolve("com.app", owners = listOf("com.app.Main")) { ResourceFieldMatchResult.VALUE_MISMATCH }
        )
        assertEquals(AndroidResourceOwnerResolution("com.app"), resolve("com.app") { ResourceFieldMatchResult.MATCH })
    }
}
