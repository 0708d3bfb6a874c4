package com.zenmerex.app.ui.achievements

import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.achievements.AchievementRarity
import com.zenmerex.app.core.achievements.AchievementSection

/**
 * Colours for the badge coin: rims by rarity, section fills, and the muted
 * colours used for badges that have not been won.
 */
object BadgeArt {

    val SILVER: List<Color> = listOf(Color(0xFFFFFFFF), Color(0xFFDDE1E9), Color(0xFFA3AABA))

    val GOLD: List<Color> = listOf(Color(0xFFFFF4C2), Color(0xFFF5C443), Color(0xFFC2840E))

    /** Five stops, so the pearl rim can ring the coin all the way around. */
    val PEARL: List<Color> = listOf(
        Color(0xFFFFC4E6),
        Color(0xFFC2CCFF),
        Color(0xFFA9F0DC),
        Color(0xFFFFE7A6),
        Color(0xFFF7B5DA),
    )

    /**
     * Two stops per theme, where the won rims have three or five.
     */
    val OFF_RIM_LIGHT: List<Color> = listOf(Color(0xFFEDECF2), Color(0xFFCFCED8))
    val OFF_RIM_DARK: List<Color> = listOf(Color(0xFF46454F), Color(0xFF34333C))

    val OFF_FILL_LIGHT = Color(0xFFE6E5EC)
    val OFF_FILL_DARK = Color(0xFF2C2B33)
    val OFF_ICON_LIGHT = Color(0xFFB6B5C2)
    val OFF_ICON_DARK = Color(0xFF5A5964)

    val CROWN = Color(0xFFFFD34D)
    val WARM = Color(0xFFF2B33D)
    val PEARL_TINT = Color(0xFF9B8CFF)

    fun rareInk(dark: Boolean): Color = if (dark) Color(0xFFF6C84E) else Color(0xFF7A4E00)

    fun secretInk(dark: Boolean): Color = if (dark) Color(0xFFC9C2FF) else Color(0xFF4E3FA8)

    /** The small rarity chip as a colour pair; only the chip without a rarity follows the theme. */
    fun pill(rarity: AchievementRarity?, dark: Boolean): Pair<Color, Color> = when (rarity) {
        // These three pairs are the same in light and dark themes.
        AchievementRarity.Common -> Color(0xFFE9ECF2) to Color(0xFF4A5160)
        AchievementRarity.Rare -> Color(0xFFF6C84E) to Color(0xFF5A3E00)
        AchievementRarity.Secret -> Color(0xFFD7D2FF) to Color(0xFF3F3570)
        null -> if (dark) {
            Color(0xFF3B3A43) to Color(0xFF8E8C9C)
        } else {
            Color(0xFFE6E5EC) to Color(0xFF9B9AA8)
        }
    }

    /** The rim a badge gets dressed in, by rarity. */
    fun rim(rarity: AchievementRarity): List<Color> = when (rarity) {
        AchievementRarity.Common -> SILVER
        AchievementRarity.Rare -> GOLD
        AchievementRarity.Secret -> PEARL
    }

    /** Section fill, from the section's top colour to its bottom colour. */
    fun fill(section: AchievementSection): List<Color> =
        listOf(Color(section.top), Color(section.bottom))
}
