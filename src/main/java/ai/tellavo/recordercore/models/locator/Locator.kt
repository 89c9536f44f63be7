/*
 * Locators come in four sealed families, Compose, View, UiAutomator and Web, so a when over one
 * family can be exhaustive, and each family has its own Undefined object. Simple locators match
 * one property, combined locators hold a list of the same family, and context locators pair a base
 * locator with a related one.
 */
package ai.tellavo.recordercore.models.locator

/**
 * How the recorder names a UI element, in one of four families.
 */
sealed interface Locator

sealed class ComposeLocator : Locator {
    data class TestTagLocator(val value: String) : ComposeLocator()
    data class TextLocator(val value: String) : ComposeLocator()
    data class ContentDescLocator(val value: String) : ComposeLocator()
    /**
     * Parameters run left, top, right, bottom, unlike Bounds, which declares top, bottom, left,
     * right, so pass them by name when converting.
     */
    data class BoundsLocator(val left: Float, val top: Float, val right: Float, val bottom: Float) : ComposeLocator()
    /**
     * The role is a plain string; the operations tests expect "Button" to resolve and "Image" to
     * fail as unsupported.
     */
    data class RoleLocator(val role: String) : ComposeLocator()

    // A context locator matches nodes related to its second locator; an Undefined base adds nothing.
    data class SiblingContextLocator(val baseLocator: ComposeLocator, val siblingLocator: ComposeLocator) : ComposeLocator()
    data class ParentContextLocator(val baseLocator: ComposeLocator, val parentLocator: ComposeLocator) : ComposeLocator()
    data class AncestorContextLocator(val baseLocator: ComposeLocator, val ancestorLocator: ComposeLocator) : ComposeLocator()
    data class DescendantContextLocator(val baseLocator: ComposeLocator, val descendantLocator: ComposeLocator) : ComposeLocator()
    /**
     * Undefined members are skipped, but the operations tests expect a list with nothing else in
     * it to fail.
     */
    data class CombinedPropertiesLocator(val locators: List<ComposeLocator>) : ComposeLocator()
    data object Undefined : ComposeLocator()
}

sealed class ViewLocator : Locator {
    data class ResourceIdLocator(
        val resourceIdName: String,
        val resourceId: Int,
        val resourceIdPackageName: String?,
        val resourceIdTypeName: String,
        val resourceIdEntryName: String
    ) : ViewLocator()
    data class TextLocator(val value: String) : ViewLocator()
    data class ContentDescLocator(val value: String) : ViewLocator()
    data class ClassNameLocator(val className: String) : ViewLocator()
    data class BoundsLocator(val left: Float, val top: Float, val right: Float, val bottom: Float) : ViewLocator()
    data class CombinedPropertiesLocator(val locators: List<ViewLocator>) : ViewLocator()
    /**
     * Here the base is nullable, where the Compose context locators take Undefined instead.
     */
    data class ParentContextLocator(val baseLocator: ViewLocator?, val parentLocator: ViewLocator) : ViewLocator()
    data class AncestorContextLocator(val baseLocator: ViewLocator?, val ancestorLocator: ViewLocator) : ViewLocator()
    data class SiblingContextLocator(val baseLocator: ViewLocator?, val siblingLocator: ViewLocator) : ViewLocator()
    data class DescendantContextLocator(val baseLocator: ViewLocator?, val descendantLocator: ViewLocator) : ViewLocator()
    data object Undefined : ViewLocator()
}

sealed class UiAutomatorLocator : Locator {
    data class Text(val value: String) : UiAutomatorLocator()
    data class Desc(val value: String) : UiAutomatorLocator()
    /**
     * The package name is optional; the name is always given.
     */
    data class ResId(val resourcePackageName: String?, val name: String) : UiAutomatorLocator()
    data class ClassName(val value: String) : UiAutomatorLocator()
    data class CombinedPropertiesLocator(val locators: List<UiAutomatorLocator>) : UiAutomatorLocator()
    data object Undefined : UiAutomatorLocator()
}

sealed class WebLocator : Locator {
    data class WebNode(val nodeId: String, val label: String?) : WebLocator()
    data object Undefined : WebLocator()
}
