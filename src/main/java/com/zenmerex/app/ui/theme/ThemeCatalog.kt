package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp

object ThemeCatalog {
    /** id фирменной темы ZenmeRex. */
    const val ZENMEREX = "zenmerex"

    /** id тёмной CRM-палитры, которая не попадает в [darks]. */
    const val CRM_NIGHT = "dark-app-telegram"

    /**
     * Фирменные брендовые акценты: (ключ, название, light ARGB to dark ARGB).
     * id — `zenmerex-<ключ>`, hover — акцент, смешанный с белым на 12%,
     * onLight — белый, onDark — dark-акцент, смешанный с чёрным на 75%.
     */
    val zenmeRexBrands: List<BrandPalette> = listOf(
        Triple("violet", "Фиолетовый", 0xFF635590L to 0xFFB7A8E8L),
        Triple("blue", "Синий", 0xFF2F5DB8L to 0xFFA9C3FFL),
        Triple("teal", "Бирюзовый", 0xFF00796BL to 0xFF7ED6C6L),
        Triple("green", "Зелёный", 0xFF3A7D3EL to 0xFF9ED79AL),
        Triple("orange", "Оранжевый", 0xFFB25E00L to 0xFFFFB77AL),
        Triple("rose", "Малиновый", 0xFFB3264EL to 0xFFFFB1C2L),
        Triple("graphite", "Графит", 0xFF4A4F57L to 0xFFC3C7CFL),
    ).map { (id, name, colors) ->
        val (light, dark) = colors
        // Compose lerp mixes in Oklab, so 0.12 moves the accent 12% of the way toward white
        // perceptually, not per RGB channel. onDark sits 75% of the way toward black.
        BrandPalette(
            id = "zenmerex-$id",
            name = name,
            brandLight = light, deepLight = dark,
            brandDark = argb(lerp(Color(light), Color.White, 0.12f)),
            deepDark = argb(lerp(Color(dark), Color.White, 0.12f)),
            brandDarkBg = 0xFFFFFFFFL,
            deepDarkBg = argb(lerp(Color(dark), Color.Black, 0.75f)),
        )
    }

    /** Все брендовые палитры: фирменные ZenmeRex + CRM + Telegram. */
    val brands: List<BrandPalette>
        get() = zenmeRexBrands + CrmPalettes.brand + TelegramThemes.brands

    /**
     * Фирменная светлая палитра: нейтральные стопы `ui` и `ink`, слегка подкрашенные
     * светлым акцентом выбранного бренда.
     */
    fun zenmeRexLight(b: BrandPalette): LightPalette {
        val primary = Color(b.light)
        // There are eleven stops, and pure white sits second, untinted. The tint weight rises from
        // 0.02 to 0.08 as the stops darken.
        val ui = listOf(
            tint(0xFFFBFBFCL, primary, 0.02f),
            Color.White,
            tint(0xFFF4F4F6L, primary, 0.04f),
            tint(0xFFEEEEF1L, primary, 0.05f),
            tint(0xFFE8E8ECL, primary, 0.06f),
            tint(0xFFE5E5EAL, primary, 0.06f),
            tint(0xFFE2E2E7L, primary, 0.06f),
            tint(0xFFDADAE0L, primary, 0.07f),
            tint(0xFFD2D2D9L, primary, 0.07f),
            tint(0xFFC9C9D1L, primary, 0.08f),
            tint(0xFFC0C0C9L, primary, 0.08f),
        ).map { argb(it) }.toLongArray()
        // The first ink stop stays untinted, and the rest take a 0.08 tint weight.
        val ink = listOf(
            Color(0xFF1B1B1FL),
            tint(0xFF5F5F6BL, primary, 0.08f),
            tint(0xFF7F7F8AL, primary, 0.08f),
            tint(0xFFA9A9B3L, primary, 0.08f),
        ).map { argb(it) }.toLongArray()
        return LightPalette(
            id = ZENMEREX, name = "ZenmeRex",
            scale = ui, intent = ink,
            surface = argb(tint(0xFFE3E3E8L, primary, 0.05f)),
        )
    }

    /**
     * Фирменная тёмная палитра: нейтральные стопы `ui` и `ink`, подкрашенные
     * тёмным акцентом выбранного бренда.
     */
    fun zenmeRexDark(b: BrandPalette): DarkPalette {
        val primary = Color(b.dark)
        // There are ten stops, running from lightest to darkest. The tint weight drops to 0.02 on
        // the darkest ones.
        val ui = listOf(
            tint(0xFF4A4A51L, primary, 0.06f),
            tint(0xFF404047L, primary, 0.06f),
            tint(0xFF3A3A40L, primary, 0.06f),
            tint(0xFF333338L, primary, 0.06f),
            tint(0xFF2E2E33L, primary, 0.06f),
            tint(0xFF2A2A2EL, primary, 0.06f),
            tint(0xFF232326L, primary, 0.05f),
            tint(0xFF1D1D20L, primary, 0.04f),
            tint(0xFF161618L, primary, 0.03f),
            tint(0xFF101012L, primary, 0.02f),
        ).map { argb(it) }.toLongArray()

        val ink = listOf(
            Color(0xFFE6E5EAL),
            tint(0xFFA8A8B4L, primary, 0.08f),
            tint(0xFF8A8A95L, primary, 0.08f),
            tint(0xFF5C5C66L, primary, 0.08f),
            tint(0xFF45454DL, primary, 0.08f),
            tint(0xFF34343AL, primary, 0.06f),
        ).map { argb(it) }.toLongArray()

        // Unlike the light palette, no stroke is passed. The dark border comes from ink(10) in
        // tokens().
        return DarkPalette(id = ZENMEREX, name = "ZenmeRex", scale = ui, intent = ink)
    }

    /**
     * An unknown or stale id falls back to the first ZenmeRex brand (violet) instead of failing.
     * The brands list is rebuilt on every read.
     */
    fun brand(id: String): BrandPalette = brands.firstOrNull { it.id == id } ?: zenmeRexBrands.first()

    /** Светлые палитры: фирменная ZenmeRex + CRM + Telegram-светлые. */
    fun lights(brand: BrandPalette): List<LightPalette> =
        listOf(zenmeRexLight(brand)) + CrmPalettes.light + TelegramThemes.lights

    /** Тёмные палитры: фирменная ZenmeRex + CRM (без [CRM_NIGHT]) + Telegram-тёмные. */
    fun darks(brand: BrandPalette): List<DarkPalette> =
        listOf(zenmeRexDark(brand)) +
            CrmPalettes.dark.filter { it.id != CRM_NIGHT } +
            TelegramThemes.darks

    /** Радио-лейбл для быстрых тем: общий префикс «Telegram » снимается, «Telegram Night» → «Ночь». */
    fun title(name: String): String = when (name) {
        "Telegram Night" -> "Ночь"
        else -> name.removePrefix("Telegram ").replace(" Telegram", "")
    }

    /**
     * Uses the same lookup order as dark(): CRM, then Telegram, otherwise the branded palette
     * built from brand.
     */
    fun light(id: String, brand: BrandPalette): LightPalette =
        CrmPalettes.light.firstOrNull { it.id == id }
            ?: TelegramThemes.lights.firstOrNull { it.id == id }
            ?: zenmeRexLight(brand)

    /**
     * Ids are searched in CRM, then in Telegram. Anything unmatched, ZENMEREX included, gets the
     * branded palette. CRM_NIGHT still resolves here even though darks() leaves it out of the
     * choice list.
     */
    fun dark(id: String, brand: BrandPalette): DarkPalette =
        CrmPalettes.dark.firstOrNull { it.id == id }
            ?: TelegramThemes.darks.firstOrNull { it.id == id }
            ?: zenmeRexDark(brand)

    /** Токены светлого режима; оставшиеся поля по умолчанию заполняет `derived()`. */
    fun tokens(p: LightPalette, b: BrandPalette): AppTokens {
        // The accent comes from the brand, not from the palette, so CRM and Telegram palettes also
        // take the selected brand accent.
        val accent = Color(b.light)
        // Arguments are positional and must keep the AppTokens constructor order. Text colours are
        // ink composited over ui(0), so they are flattened onto the base surface.
        return AppTokens(
            false,
            p.ui(0),
            p.ui(200),
            p.ui(300),
            p.ui(500),
            p.ui(500),
            Color(p.stroke).compositeOver(p.ui(200)),
            p.ink(100).compositeOver(p.ui(0)),
            p.ink(75).compositeOver(p.ui(0)),
            p.ink(50).compositeOver(p.ui(0)),
            p.ink(30).compositeOver(p.ui(0)),
            accent,
            Color(b.lightHover),
            Color(b.onLight),
            p.ui(300),
            p.ui(100),
            p.ui(400),
            p.ui(50),
            p.ui(100),
            p.ui(200),
            Color(0xFF2E7D4FL),
            Color(0xFF9A6700L),
            Color(0xFFC62828L),
            Color(0xFF096FF4L),
        ).derived()
    }

    /** Токены тёмного режима; оставшиеся поля по умолчанию заполняет `derived()`. */
    fun tokens(p: DarkPalette, b: BrandPalette): AppTokens {
        val accent = Color(b.dark)
        // Dark mode flattens text onto ui(900) and the border, ink(10), onto ui(800). The status
        // colours are lighter than the light-mode ones and ignore the brand.
        return AppTokens(
            true,
            p.ui(900),
            p.ui(800),
            p.ui(600),
            p.ui(400),
            p.ui(1000),
            p.ink(10).compositeOver(p.ui(800)),
            p.ink(100).compositeOver(p.ui(900)),
            p.ink(75).compositeOver(p.ui(900)),
            p.ink(50).compositeOver(p.ui(900)),
            p.ink(30).compositeOver(p.ui(900)),
            accent,
            Color(b.darkHover),
            Color(b.onDark),
            p.ui(600),
            p.ui(1000),
            p.ui(1000),
            p.ui(1000),
            p.ui(800),
            p.ui(700),
            Color(0xFF7FD69AL),
            Color(0xFFF2C46DL),
            Color(0xFFFF8A80L),
            Color(0xFF6AB6FBL),
        ).derived()
    }
}
