package com.zenmerex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.ui.emoji.RegisterEmojiFont

// Тема по акценту: палитра бренда акцента через ThemeChoice.
@Composable
fun ZenmeRexTheme(
    mode: ThemeMode,
    dynamic: Boolean,
    accent: Accent = Accent.Violet,
    content: @Composable () -> Unit,
) = ZenmeRexTheme(mode, dynamic, ThemeChoice(brand = accent.brandId), content)

@Composable
fun ZenmeRexTheme(
    mode: ThemeMode,
    dynamic: Boolean,
    choice: ThemeChoice,
    content: @Composable () -> Unit,
) {
    // In System mode the value follows the device setting.
    val dark = when (mode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    // Dynamic colors apply when either the caller's flag or the choice's own flag is set.
    val dynScheme = if (dynamic || choice.dynamic) dynamicScheme(dark) else null

    // Токены пересобираются только при смене choice/темы/динамической схемы.
    val tokens = remember(choice, dark, dynScheme) {
        // dynamic → токены из Monet-схемы, иначе палитра бренда как есть.
        if (dynScheme != null) tokensFrom(dynScheme, dark) ?: choice.tokens(dark) else choice.tokens(dark)
    }
    // Material-схема: динамическая с фоном и поверхностью из токенов, иначе целиком из токенов.
    val material = remember(tokens, dynScheme) {
        // Background and surface are replaced with the page token, so M3 containers match the
        // app's page color instead of the dynamic scheme's.
        dynScheme?.copy(
            background = tokens.page,
            surface = tokens.page,
        ) ?: tokens.toColorScheme()
    }
    // Not remembered, so it is rebuilt on every recomposition. The Claude color is fixed per light
    // or dark and follows neither the brand nor the dynamic scheme.
    val extra = ExtraColors(
        userBubble   = tokens.bubble,
        codeBackground = tokens.code,
        success      = tokens.success,
        warning      = tokens.warning,
        danger       = tokens.danger,
        muted        = tokens.text75,
        claude       = if (dark) Color(0xFFE08A6A) else Color(0xFFB9562F),
        userBubbleText = userBubbleInk(choice, dark, tokens),
        codeText     = tokens.codeText,
        link         = tokens.link,
    )
    val font = uiFontFamily(choice.font)
    // Remember is keyed on the family, so uiFontFamily must return an equal value for the same
    // key, or the typography is rebuilt on each recomposition.
    val typo = remember(font) { appTypography(font) }
    SystemBarsEffect(dark)

    // Rebuilt only when the choice or the light/dark mode changes.
    val chatStyle = remember(choice, dark) { ChatStyle(choice.look(dark), choice.direction) }

    CompositionLocalProvider(
        LocalExtraColors provides extra,
        LocalAppTokens provides tokens,
        LocalChatStyle provides chatStyle,
    ) {
        RegisterEmojiFont()
        // MaterialTheme — чтобы компоненты M3 брали цвета и типографику этой темы.
        // Text and icons outside a Surface take the theme's ink, not the default black.
        MaterialTheme(colorScheme = material, typography = typo) {
            CompositionLocalProvider(LocalContentColor provides material.onBackground, content = content)
        }
    }
}

// Токены из Material-схемы (Monet): поверхности, текст и обводка — из слотов схемы,
// статусные цвета — фиксированные для светлой и тёмной темы.
fun tokensFrom(s: ColorScheme, dark: Boolean): AppTokens = AppTokens(
    dark,
    s.background,
    s.surfaceContainer,
    s.surfaceContainerHigh,
    s.surfaceContainerHighest,
    if (dark) s.surfaceContainerLowest else s.surfaceContainerHighest,
    s.outlineVariant,
    s.onSurface,
    s.onSurfaceVariant,
    lerp(s.onSurfaceVariant, s.background, 0.30f),
    s.outline,
    s.primary,
    s.primary,
    s.onPrimary,
    s.surfaceContainerHigh,
    if (dark) s.surfaceContainerLowest else s.surfaceContainerLow,
    if (dark) s.surfaceContainerLowest else s.surfaceContainerHighest,
    s.surfaceContainerLowest,
    s.surfaceContainerLow,
    s.surfaceContainer,
    if (dark) Color(0xFF7FD69A) else Color(0xFF2E7D4F),
    if (dark) Color(0xFFF2C46D) else Color(0xFF9A6700),
    if (dark) Color(0xFFFF8A80) else Color(0xFFC62828),
    if (dark) Color(0xFF6AB6FB) else Color(0xFF096FF4),
    s.onSurface,
    s.onSurface,
    s.primary,
    s.primaryContainer,
    s.secondaryContainer,
    if (dark) s.surfaceContainerHigh else s.surfaceContainerLowest,
    s.onSurface,
)

// Реактивный доступ к дисплейным настройкам.
val LocalDisplayPrefs = staticCompositionLocalOf { DisplayPrefs() }

/**
 * Used only where no ZenmeRexTheme provides colors. Only the first six fields are given here.
 */
val LocalExtraColors = staticCompositionLocalOf {
    ExtraColors(Color.LightGray, Color.LightGray, Color.Green, Color.Yellow, Color.Red, Color.Gray)
}

// Чернила текста в своих пузырях: своя пара light/dark из overrides, иначе контрастные
// к Out-цветам позы, иначе токен bubbleText.
fun userBubbleInk(choice: ThemeChoice, dark: Boolean, tokens: AppTokens): Color {
    // Overrides store a pair: first is the light color, second is the dark one. An override wins
    // over the look's Out colors, which win over the bubbleText token.
    val own = choice.overrides[TokenKey.BubbleText]?.let { if (dark) it.second else it.first }
    val out = choice.look(dark).outColors
    return if (own != null) Color(own)
        else if (out.isNotEmpty()) Color(outInk(out, 0xFFFFFFFF))
        else tokens.bubbleText
}

// Семейство шрифта UI → готовая типографика. null = системный.
fun appTypography(family: FontFamily?): Typography = with(Typography()) {
    // Applied after any size or weight tweak, so only the family changes. With null, the default
    // Typography family is kept.
    fun TextStyle.f() = if (family == null) this else copy(fontFamily = family)
    Typography(
        displayLarge = displayLarge.f(), displayMedium = displayMedium.f(), displaySmall = displaySmall.f(),
        headlineLarge = headlineLarge.f(), headlineMedium = headlineMedium.copy(fontWeight = FontWeight.SemiBold).f(), headlineSmall = headlineSmall.f(),
        titleLarge = titleLarge.copy(fontSize = 21.sp, fontWeight = FontWeight.SemiBold).f(), titleMedium = titleMedium.f(), titleSmall = titleSmall.f(),
        bodyLarge = bodyLarge.copy(fontSize = 16.sp, lineHeight = 24.sp).f(), bodyMedium = bodyMedium.f(), bodySmall = bodySmall.f(),
        labelLarge = labelLarge.f(), labelMedium = labelMedium.f(), labelSmall = labelSmall.f(),
    )
}

// UI-гарнитуры: ключ → отображаемое имя.
val UI_FONTS = listOf(
    "system" to "Системный", "inter" to "Inter", "fira" to "Fira Sans", "ptsans" to "PT Sans",
)

val MonoFamily = monoFontFamily() // моноширинная гарнитура
/**
 * Both standard and contextual ligatures are off, so each code character keeps its own glyph.
 */
const val MonoFeatures = "liga 0, calt 0" // без лигатур
val MonoStyle = TextStyle(fontSize = 13.sp, fontFamily = MonoFamily, fontFeatureSettings = MonoFeatures, lineHeight = 18.sp)
