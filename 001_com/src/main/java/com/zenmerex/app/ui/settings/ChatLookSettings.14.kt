package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatColorText
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.FieldBlock
import com.zenmerex.app.ui.GlassKind
import com.zenmerex.app.ui.GlassMode
import com.zenmerex.app.ui.GlassPrefs
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.ThemeChoice
import com.zenmerex.app.ui.theme.TokenKey
import kotlin.math.roundToInt

/** Исходящие пузыри: цвет(а), направление при outMode == 2 и цвет текста. */
@Composable
private fun ColumnScope.OutgoingBubbleSection(
    outMode: Int,
    look: ChatLook,
    tokens: AppTokens,
    prefs: AppPrefs,
    dark: Boolean,
    changed: Set<TokenKey>,
    choice: ThemeChoice,
    pick: MutableState<TokenKey?>,
) {
    // Mode 0 shows no colour field. Mode 1 passes a limit of 1 and a singular label, and every
    // other positive mode passes 4.
    if (outMode > 0) {
        ColorsField(
            if (outMode == 1) "Цвет" else "Цвета",
            look.outColors,
            outMode,
            if (outMode == 1) 1 else 4,
            tokens.accent,
            "Цвет сообщений",
            { updateOutColors(prefs, dark, it) },
        )
    }
    // Direction is offered only in mode 2, not in single-colour mode 1.
    if (outMode == 2) {
        FieldBlock("Направление") { DirectionField(choice, prefs) }
    }
    // The label reads "Свой" only while BubbleText is among the changed tokens.
    NavRow("Цвет текста", icon = Icons.Outlined.FormatColorText,
        action = if (changed.contains(TokenKey.BubbleText)) "Свой" else "Сам",
        hue = Hue.Grey) { selectToken(pick, TokenKey.BubbleText) }
}

@Composable
private fun ColumnScope.AgentBubblesSection(
    prefs: AppPrefs,
    changed: Set<TokenKey>,
    tokens: AppTokens,
    pick: MutableState<TokenKey?>,
) {
    // The switch replaces only agentBubbles in the style copy and keeps the other fields.
    SwitchRow(
        "Ответы ассистента в пузырях", null,
        checked = prefs.agentBubbles, icon = Icons.Outlined.Forum, hue = Hue.Blue,
    ) { v -> prefs.editStyle { it.copy(agentBubbles = v) } }
    // The action is null while the token is unchanged.
    NavRow("Пузырь ответов",
        action = if (changed.contains(TokenKey.AgentBubble)) "Изменён" else null,
        trailing = { ColorDot(tokens.agentBubble, 36) }) { selectToken(pick, TokenKey.AgentBubble) }
    NavRow("Текст в нём",
        action = if (changed.contains(TokenKey.AgentBubbleText)) "Изменён" else null,
        trailing = { ColorDot(tokens.agentBubbleText, 36) }) { selectToken(pick, TokenKey.AgentBubbleText) }
}

/** Обработчики изменений настроек стекла: каждый сохраняет копию с одним изменённым полем. */
private fun glassModeChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, mode: GlassMode) =
    save(g.copy(mode = mode))

private fun glassKindChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, kind: GlassKind) =
    save(g.copy(kind = kind))

/**
 * The stored alpha is the inverse of the control's value, so a value of 0.3 is saved as alpha 0.7
 * and 1 is saved as 0.
 */
private fun glassAlphaChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(alpha = 1f - value))

private fun glassBlurChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(blur = value))

/**
 * Rounds to the nearest whole number for display only, so 12.6 shows as "13"; the stored value
 * keeps its fraction.
 */
private fun glassLabel(value: Float): String = value.roundToInt().toString()

private fun glassRadiusChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(radius = value))

private fun glassSpreadChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(spread = value))

private fun glassShadowChanged(save: (GlassPrefs) -> Unit, g: GlassPrefs, value: Float) =
    save(g.copy(shadow = value))
