package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.chat.ChatWallpaper
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.SliderRow
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.GradientDirection
import com.zenmerex.app.ui.theme.Patterns
import com.zenmerex.app.ui.theme.ThemeChoice
import com.zenmerex.app.ui.theme.Wallpaper

// ─── Страница: Фон ───────────────────────────────────────────────────────────
// Группа картинки: выбор другой картинки, затемнение и размытие.
@Composable
private fun ColumnScope.backgroundPageContent(
    pickImage: () -> Unit,
    w: Wallpaper,
    prefs: AppPrefs,
    dark: Boolean,
    errorState: MutableState<String?>,
) {
    ActionRow(
        "Выбрать другую картинку…",
        Icons.Outlined.Image,
        onClick = { pickImage() },
    )

    // Dim is capped at 0.8, while blur spans the full 0..1.
    SliderRow(
        "Затемнение",
        w.dim,
        0f..0.8f,
        ::percentLabel,
        null,
        0,
        false,
        true,
        { v: Float -> onDimChange(w, prefs, errorState, dark, v) },
    )

    SliderRow(
        "Размытие",
        w.blur,
        0f..1f,
        ::percentLabel,
        null,
        0,
        false,
        true,
        { v: Float -> onBlurChange(w, prefs, errorState, dark, v) },
    )
}

// ─── Страница: Узор ──────────────────────────────────────────────────────────
// Выбранный узор записывается в обои текущего вида (светлого или тёмного).
private fun patternsPagePick(prefs: AppPrefs, dark: Boolean, id: String) {
    prefs.editChoice {
        // The look is read and written for the same dark flag, so the pattern lands only in the
        // variant currently being edited.
        it.withLook(dark, it.look(dark).copy(wallpaper = patterned(it.look(dark).wallpaper, id, dark)))
    }
}

private fun SemanticsPropertyReceiver.patternSemantics(p: Patterns.Pattern, on: Boolean) {
    // The selected flag lets accessibility services announce which pattern is current.
    contentDescription = p.title
    selected = on
}

// Превью узора поверх текущих обоев, во весь размер ячейки.
@Composable
private fun BoxScope.patternPreview(w: Wallpaper, p: Patterns.Pattern) {
    // Only the pattern id is swapped, so the preview keeps the current colours, dim and blur.
    ChatWallpaper(w.copy(pattern = p.id), Modifier.matchParentSize(), true)
}

private fun SemanticsPropertyReceiver.colorSemantics(hex: String, on: Boolean) {
    contentDescription = hex
    selected = on
}

// ─── Страница: Сообщения ─────────────────────────────────────────────────────
// Цвета исходящих пузырей по выбранному режиму.
private fun applyBubbleMode(look: ChatLook, tokens: AppTokens, prefs: AppPrefs, dark: Boolean, m: Int) {
    // Any m other than 0 or 1 selects gradient. An existing pair or longer list is kept, so
    // switching modes back and forth keeps the user's gradient colours. Otherwise each fallback
    // shade is the accent moved 45% toward a fixed colour.
    val list = when (m) {
        // Пустой список цветов.
        0 -> emptyList()
        // Один цвет: первый из текущих или акцент темы.
        1 -> listOf(look.outColors.firstOrNull() ?: argb(tokens.accent))
        // Градиент: текущая пара или два оттенка, смешанных с акцентом.
        else -> look.outColors.takeIf { it.size >= 2 } ?: listOf(
            argb(lerp(tokens.accent, Color(0xFFE0607E), 0.45f)),
            argb(lerp(tokens.accent, Color(0xFF5B5BD6), 0.45f)),
        )
    }
    saveOut(prefs, dark, list)
}

private fun onOutColorsPicked(prefs: AppPrefs, dark: Boolean, it: List<Long>) {
    saveOut(prefs, dark, it)
}

// Переключатель направления градиента.
@Composable
private fun ColumnScope.directionBlock(choice: ThemeChoice, prefs: AppPrefs) {
    SegmentedControl(
        GradientDirection.entries.map { it to it.title },
        choice.direction,
    ) { d: GradientDirection ->
        prefs.editChoice { it.copy(direction = d) }
    }
}
