package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.theme.TokenKey
import com.zenmerex.app.ui.theme.userBubbleInk

@Composable
fun ColumnScope.MessagesPage(prefs: AppPrefs, dark: Boolean) {
    // Read only so this page recomposes when the value changes; the result itself is unused.
    localPrefsVersion.current
    val choice = prefs.themeChoice()
    val tokens = shownTokens(choice, dark)
    val look = choice.look(dark)
    // Token whose colour sheet is open; null while no sheet is shown.
    var pick by remember { mutableStateOf<TokenKey?>(null) }
    // Own-message colour style: 0 = theme colours, 1 = solid colour, 2 = gradient.
    val outMode = if (look.outColors.size >= 2) 2 else if (look.outColors.size == 1) 1 else 0
    val changed = changed(choice, dark)
    PageHeading("Мои сообщения")
    SegmentedControl(
        listOf(0 to "Как в теме", 1 to "Свой цвет", 2 to "Градиент"),
        outMode,
    ) { m ->
        when (m) {
            0 -> prefs.writeLook(dark, look.withOutMode(WideOutModes.ThemeDefault), tokens)
            1 -> prefs.writeLook(dark, look.withOutMode(WideOutModes.Solid), tokens)
            else -> prefs.writeLook(dark, look.withOutMode(WideOutModes.Gradient), tokens)
        }
    }
    Group {
        when (outMode) {
            // Without a custom solid colour, this shows the theme's own bubble colour.
            1 -> ColorRow("Цвет пузыря", null, look.userBubble ?: tokens.bubbleUser) { pick = TokenKey.BubbleUser }
            2 -> {
                // Mode 2 means outColors holds at least two entries, so indices 0 and 1 always
                // exist here.
                ColorRow("Начало градиента", null, look.outColors[0]) { pick = TokenKey.BubbleUser }
                ColorRow("Конец градиента", null, look.outColors[1]) { pick = TokenKey.BubbleUserEdge }
            }
            else -> SwatchRow("Пара цветов", listOf(TokenKey.BubbleUser, TokenKey.BubbleUserEdge), tokens) { pick = it }
        }
        if (outMode != 2) {
            val thirdTint = if (look.outColors.size == 3) look.outColors[2]
                            else toneByHue(tokens.bubbleUser, tokens.bubbleUserEdge)
            ToggleRow("Третий цвет", "Градиент станет без ряби.", look.outColors.size == 3) {
                prefs.writeLook(
                    dark,
                    look.withOutMode(if (it) WideOutModes.ThreeTone else WideOutModes.Gradient, thirdTint),
                    changed,
                    tokens,
                )
            }
        }
        if (outMode == 1) {
            ResetRow(look.userBubble != null || TokenKey.BubbleText in choice.overrides) {
                // Clears both the solid colour and the gradient list, which puts the page back in
                // mode 0.
                prefs.writeLook(dark, look.copy(userBubble = null, outColors = emptyList()), changed, tokens)
            }
        } else if (outMode != 0) {
            ResetRow(look.outColors.isNotEmpty()) {
                prefs.writeLook(dark, look.copy(outColors = emptyList()), changed, tokens)
            }
        }
    }
    Group {
        ColorRow("Что меня окружает", null, tokens.bubbleAgent) { pick = TokenKey.BubbleAgent }
        // Reset is enabled only when the agent bubble colour is among the changed tokens.
        ResetRow(TokenKey.BubbleAgent in changed) {
            prefs.resetOverride(TokenKey.BubbleAgent)
        }
    }
    // With no sheet open the page ends here, and nothing below is composed.
    val picked = pick ?: return
    if (picked == TokenKey.BubbleText) {
        // The same choice without the text override, to show the ink the theme would pick itself.
        val dropped = choice.copy(overrides = choice.overrides - picked)
        // When there is a gradient, its first colour stands in as the user bubble, so ink choices
        // are shown against what is actually drawn.
        TokenColorSheet(
            prefs, choice, tokens, picked, dark,
            userBubbleInk(choice, dark, tokens),
            userBubbleInk(dropped, dark, dropped.tokens(dark)),
            "Подбирать самому",
            look.outColors.firstOrNull()?.let { tokens.copy(bubbleUser = Color(it)) } ?: tokens,
        ) { pick = null }
    } else {
        TokenColorSheet(prefs, choice, tokens, picked, dark) { pick = null }
    }
}
