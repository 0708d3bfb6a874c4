package com.zenmerex.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The full visual configuration.
 *
 * [light] and [dark] name the base palettes for each mode; [brand] names the
 * accent pair used in both. [font] picks the font family. [overrides] holds
 * per-variable colour overrides: token -> (light override, dark override),
 * either of which may be null if that mode hasn't been overridden.
 */
@Immutable
data class ThemeChoice(
    val light: String = "zenmerex",
    val dark: String = "zenmerex",
    val brand: String = "zenmerex-violet",
    val font: String = "system",
    val overrides: Map<TokenKey, Pair<Long?, Long?>> = emptyMap(),
    val lookLight: ChatLook = ChatLook(),
    val lookDark: ChatLook = ChatLook(),
    /** Which way the brand gradient runs. */
    val direction: GradientDirection = GradientDirection.Horizontal,
    /** Follow the platform dynamic/Material palette where one exists. */
    val dynamic: Boolean = false,
    val style: ThemeStyle? = null,
) {
    fun look(dark: Boolean): ChatLook = if (dark) lookDark else lookLight

    fun withLook(dark: Boolean, look: ChatLook): ThemeChoice =
        if (dark) copy(lookDark = look) else copy(lookLight = look)

    /** The resolved tokens for the given mode: base palette + brand + overrides. */
    fun tokens(dark: Boolean): AppTokens {
        val brandPalette = ThemeCatalog.brand(brand)
        // The parameter `dark` shadows the property, so `this.dark` is needed to reach the dark
        // palette name.
        var result = if (dark) ThemeCatalog.tokens(ThemeCatalog.dark(this.dark, brandPalette), brandPalette)
        else ThemeCatalog.tokens(ThemeCatalog.light(light, brandPalette), brandPalette)
        // An override whose side for this mode is null is dropped, so that mode keeps the catalog
        // colour. Values are ARGB Longs passed to Color(Long).
        val own = overrides.mapNotNull { (key, pair) ->
            val raw = if (dark) pair.second else pair.first
            raw?.let { key to Color(it) }
        }
        // Overrides are applied after the base palette and brand, so they win over both.
        own.forEach { (key, color) -> result = result.with(key, color) }
        // Only the keys actually overridden in this mode are passed to derived().
        return result.derived(own.map { it.first }.toSet())
    }
}
