/*
 * Defines the Telegram-style theme offering as plain data: two dark palettes and one light palette
 * built from ARGB scale and intent arrays, eleven accent brand palettes made by accent, and twelve
 * presets that each wrap a ThemeChoice. Presets reach palettes and accents only through id strings
 * such as day.id or "tg-accent-$id", so renaming an id on one side needs the same change on the
 * other, and the compiler does not check it. Properties initialise top to bottom when the object
 * is first used. Presets call emoji, which reads day and night, so those palettes must stay
 * declared above presets. Reading nightInk also resolves ThemeCatalog at that point, and it throws
 * if no brand has the id "zenmerex-blue".
 */
package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb

/**
 * Palettes, accents and ready-made presets offered by the Telegram themes tab.
 */
object TelegramThemes {
    /** Telegram's Night dark palette. */
    val night = DarkPalette(
        id = "tg-night", name = "Ночь",
        scale = longArrayOf(
            0xFF3A3A3EL, 0xFF303033L, 0xFF2A2A2DL, 0xFF262628L,
            0xFF232326L, 0xFF1F2123L, 0xFF1C1C1EL, 0xFF181819L,
            0xFF000000L, 0xFF0B0B0CL,
        ),
        intent = longArrayOf(0xFFFAFAFAL, 0xFFB8B8BEL, 0xFF8A8A90L, 0xFF5E5E64L, 0xFF3E3E42L, 0xFF2A2A2DL),
    )

    /** Telegram's Dark blue palette. */
    val darkBlue = DarkPalette(
        id = "tg-darkblue", name = "Тёмно-синяя",
        scale = longArrayOf(
            0xFF3A4A5CL, 0xFF324152L, 0xFF2B3848L, 0xFF283444L,
            0xFF242D39L, 0xFF232E3BL, 0xFF202B37L, 0xFF1D2733L,
            0xFF151E27L, 0xFF0F161DL,
        ),
        intent = longArrayOf(0xFFFFFFFFL, 0xFFB5C0CBL, 0xFF7D8B99L, 0xFF56636FL, 0xFF3B4652L, 0xFF2C3640L),
    )

    /** Telegram's Day light palette. */
    val day = LightPalette(
        id = "tg-day", name = "День",
        scale = longArrayOf(
            0xFFEFEFF4L, 0xFFFFFFFFL, 0xFFF6F6F8L, 0xFFFFFFFFL,
            0xFFF4F4F7L, 0xFFE9E9EEL, 0xFFEDEDF1L, 0xFFE1E1E6L,
            0xFFD6D6DBL, 0xFFC8C8CEL, 0xFFB9B9C0L,
        ),
        intent = longArrayOf(0xFF222222L, 0xFF6D6D72L, 0xFF8E8E93L, 0xFFC2C2C7L),
        surface = 0xFFE5E5EAL,
    )

    /**
     * Each preset below names day as its light palette, so this single entry covers every light id
     * the presets use.
     */
    val lights: List<LightPalette> = listOf(day)
    /**
     * Presets pick night, except tg-arctic, which picks darkBlue; both ids are listed here.
     */
    val darks: List<DarkPalette> = listOf(night, darkBlue)

    /** Ink on the dark accent colours, taken from the ZenmeRex blue brand. */
    private val nightInk = ThemeCatalog.zenmeRexBrands.first { it.id == "zenmerex-blue" }.onDark

    /**
     * Builds an accent whose id is "tg-accent-" plus the given id, using the same light and deep
     * colours for both brightness modes. On a dark background the brand colour gets white and the
     * deep colour gets nightInk. For example, accent("sky", ...) yields "tg-accent-sky", the brand
     * that tg-daynight and tg-arctic ask for.
     */
    private fun accent(id: String, name: String, light: Long, dark: Long) = BrandPalette(
        id = "tg-accent-$id", name = name,
        brandLight = light, deepLight = dark,
        brandDark = light, deepDark = dark,
        brandDarkBg = 0xFFFFFFFFL, deepDarkBg = nightInk,
    )

    /** Linear blend of two ARGB colours, as an unsigned ARGB long. */
    private fun Long.mix(other: Long, f: Float): Long =
        lerp(Color(this), Color(other), f).toArgb().toLong() and 0xFFFFFFFFL

    /** Tones a colour 72% of the way toward white. */
    private fun pastel(c: Long): Long = c.mix(0xFFFFFFFFL, 0.72f)

    /**
     * Every scene id passed to emoji in presets, home through game, has a matching accent here,
     * and so do blue and sky for the hand-built presets. A new scene therefore needs an entry in
     * both lists.
     */
    val brands: List<BrandPalette> = listOf(
        accent("blue", "Синий", 0xFF229AF0L, 0xFF64B5EFL),
        accent("sky", "Голубой", 0xFF3E96E8L, 0xFF64B5EFL),
        accent("home", "Дом", 0xFF2A7FD9L, 0xFF4C9CF0L),
        accent("chick", "Цыплёнок", 0xFF4A8D53L, 0xFF7BC26FL),
        accent("snowman", "Снеговик", 0xFF3E6FB0L, 0xFF6AA6E0L),
        accent("diamond", "Алмаз", 0xFF4E5CB5L, 0xFF7C8CF0L),
        accent("teacher", "Учитель", 0xFF3F8070L, 0xFF5FC0A0L),
        accent("tulip", "Тюльпан", 0xFFB0505FL, 0xFFE07A8AL),
        accent("heart", "Сердце", 0xFF8A5BB8L, 0xFFA887DCL),
        accent("pizza", "Пицца", 0xFFB06A20L, 0xFFE0A040L),
        accent("game", "Игра", 0xFF6A48C0L, 0xFF9A7AF0L),
    )

    /**
     * A ready-made theme: a complete [ThemeChoice] with an emoji and a
     * display name.
     */
    class Preset(val id: String, val emoji: String, val name: String, val choice: ThemeChoice)

    /**
     * In each overrides map, the pair holds the light-mode value first and the dark-mode value
     * second, as agentToday to agentNight in emoji shows. Nine presets come from emoji and three
     * are written out in full. Because preset(id) returns the first match, a duplicate id would
     * leave the later preset unreachable through it.
     */
    val presets: List<Preset> = listOf(
        // One pattern wallpaper per scene, with its own accent
        emoji("home", "\uD83C\uDFE0", "Дом", "doodles",
            out = listOf(0xFF2F95ECL, 0xFF2280DEL),
            lines = listOf(0xFF4A78C8L, 0xFF6A58C0L)),
        emoji("chick", "\uD83D\uDC25", "Цыплёнок", "forest",
            out = listOf(0xFF5A9044L, 0xFF4A8D53L),
            lines = listOf(0xFF9AAE4CL, 0xFF5C9A56L)),
        emoji("snowman", "\u26C4", "Снеговик", "snowflakes",
            out = listOf(0xFF4B639FL, 0xFF4A8597L),
            lines = listOf(0xFF5C8EC8L, 0xFF6A7AD0L)),
        emoji("diamond", "\uD83D\uDC8E", "Алмаз", "mystic",
            out = listOf(0xFF3589A1L, 0xFF5857A3L),
            lines = listOf(0xFF4A9AC0L, 0xFF7A6CD0L)),
        emoji("teacher", "\uD83D\uDC68\u200D\uD83C\uDFEB", "Учитель", "math",
            out = listOf(0xFF437C8BL, 0xFF5A8C69L),
            lines = listOf(0xFF5AA67EL, 0xFF4A8EA8L)),
        emoji("tulip", "\uD83C\uDF37", "Тюльпан", "unicorns",
            out = listOf(0xFFA0517EL, 0xFFBA5A4EL),
            lines = listOf(0xFFD0705EL, 0xFFB06096L)),
        emoji("heart", "\uD83D\uDC9C", "Сердце", "love",
            out = listOf(0xFFA6586EL, 0xFF7E4F8EL),
            lines = listOf(0xFFC27AA6L, 0xFF8E6CC9L)),
        emoji("pizza", "\uD83C\uDF55", "Пицца", "food",
            out = listOf(0xFFA5553CL, 0xFFBB8931L),
            lines = listOf(0xFFD09A3EL, 0xFFB5654AL)),
        emoji("game", "\uD83C\uDFAE", "Игра", "games",
            out = listOf(0xFFE28035L, 0xFFE27563L, 0xFF794CC1L),
            lines = listOf(0xFF7A5AD8L, 0xFFE07A68L)),
        Preset("tg-classic", "\u2708\uFE0F", "Классическая",
            ThemeChoice(
                light = day.id, dark = night.id,
                brand = "tg-accent-blue", overrides = mapOf(
                    TokenKey.Bubble to (0xFFE6F2FCL to null),
                    TokenKey.BubbleText to (0xFF000000L to 0xFFFAFAFAL),
                    TokenKey.AgentBubble to (0xFFFFFFFFL to 0xFF1F2123L),
                    TokenKey.AgentBubbleText to (0xFF000000L to 0xFFFAFAFAL),
                ),
                lookLight = ChatLook(
                    Wallpaper(kind = Wallpaper.Kind.Gradient, colors = listOf(0xFF5390D1L, 0xFFABC8E0L)),
                    outColors = listOf(0xFFE6F2FCL),
                ),
                lookDark = ChatLook(
                    Wallpaper(kind = Wallpaper.Kind.Color, colors = listOf(0xFF0F0F10L)),
                    outColors = listOf(0xFF366CAFL, 0xFF3B8CB9L),
                ),
                direction = GradientDirection.Vertical,
            ),
        ),
        Preset("tg-daynight", "\uD83C\uDF17", "День и ночь",
            ThemeChoice(
                light = day.id, dark = night.id,
                brand = "tg-accent-sky", overrides = mapOf(
                    TokenKey.BubbleText to (0xFFFFFFFFL to 0xFFFAFAFAL),
                    TokenKey.AgentBubble to (0xFFFFFFFFL to 0xFF1F2123L),
                    TokenKey.AgentBubbleText to (0xFF000000L to 0xFFFAFAFAL),
                ),
                lookLight = ChatLook(
                    Wallpaper(
                        kind = Wallpaper.Kind.Pattern,
                        colors = listOf(0xFFDBDDBBL, 0xFF6BA587L, 0xFFD5D88DL, 0xFF88B884L),
                        pattern = "doodles",
                        intensity = 0.45f,
                    ),
                    outColors = listOf(0xFF2D7ED5L, 0xFF5CB6E0L),
                ),
                lookDark = ChatLook(
                    Wallpaper(kind = Wallpaper.Kind.Color, colors = listOf(0xFF0F0F10L)),
                    outColors = listOf(0xFF366CAFL, 0xFF3B8CB9L),
                ),
                direction = GradientDirection.Vertical,
            ),
        ),
        Preset("tg-arctic", "\u2744\uFE0F", "Arctic и тёмно-синяя",
            ThemeChoice(
                light = day.id, dark = darkBlue.id,
                brand = "tg-accent-sky", overrides = mapOf(
                    TokenKey.BubbleText to (0xFFFFFFFFL to 0xFFFAFAFAL),
                    TokenKey.AgentBubble to (0xFFFFFFFFL to 0xFF232E3BL),
                    TokenKey.AgentBubbleText to (0xFF000000L to 0xFFFAFAFAL),
                ),
                lookLight = ChatLook(
                    Wallpaper(kind = Wallpaper.Kind.Color, colors = listOf(0xFFD8E4F3L)),
                    outColors = listOf(0xFF3490EBL),
                ),
                lookDark = ChatLook(
                    Wallpaper(kind = Wallpaper.Kind.Color, colors = listOf(0xFF0E1621L)),
                    outColors = listOf(0xFF3E618AL),
                ),
                direction = GradientDirection.Vertical,
            ),
        ),
    )

    /**
     * Builds a scene preset with id "tg-$id" and brand "tg-accent-$id", so emoji("home", ...)
     * gives preset "tg-home" with accent "tg-accent-home". Both looks share the same pattern name
     * and the same out colours. The light look shows each lines colour toned toward white by
     * pastel, while the dark look shows lines unchanged. pastel masks its result to an unsigned
     * ARGB long, the same form as the literals in lines.
     */
    private fun emoji(
        id: String,
        emoji: String,
        name: String,
        pattern: String,
        out: List<Long>,
        lines: List<Long>,
    ): Preset {
        // Every scene preset pairs the Day palette with Night; none of them uses darkBlue.
        val light = day.id
        val dark = night.id
        // The day wallpaper uses pastel tones of the pattern colours.
        val agentToday = 0xFFFFFFFFL
        // Dark-mode agent bubble fill, the second half of the AgentBubble override; it is not one
        // of the entries in night's scale.
        val agentNight = 0xFF212123L
        // BubbleText is white in both modes, matching the out colours that both looks use. The
        // dark wallpaper gets intensity 0.40 against 0.30 for the pastel light one. Diagonal is
        // used here in place of the Vertical direction chosen by the three hand-built presets.
        return Preset(
            id = "tg-$id",
            emoji = emoji,
            name = name,
            choice = ThemeChoice(
                light = light,
                dark = dark,
                brand = "tg-accent-$id",
                overrides = mapOf(
                    TokenKey.BubbleText to (0xFFFFFFFFL to 0xFFFFFFFFL),
                    TokenKey.AgentBubble to (agentToday to agentNight),
                    TokenKey.AgentBubbleText to (0xFF000000L to 0xFFFAFAFAL),
                ),
                lookLight = ChatLook(
                    Wallpaper(kind = Wallpaper.Kind.Pattern, colors = lines.map { pastel(it) }, pattern = pattern, intensity = 0.30f),
                    outColors = out,
                ),
                lookDark = ChatLook(
                    Wallpaper(kind = Wallpaper.Kind.Pattern, colors = lines, pattern = pattern, intensity = 0.40f),
                    outColors = out,
                ),
                direction = GradientDirection.Diagonal,
            ),
        )
    }

    /** Null when no preset has this id. */
    fun preset(id: String?): Preset? = presets.firstOrNull { it.id == id }
}
