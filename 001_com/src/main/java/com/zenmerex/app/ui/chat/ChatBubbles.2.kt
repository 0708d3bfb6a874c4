package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.ui.emoji.EmojiCatalogCache
import com.zenmerex.app.ui.emoji.emojiFamily
import com.zenmerex.app.ui.emoji.withEmojiFont
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.ui.theme.LocalExtraColors

private val ChipEmoji = 13.sp

private val ChipPad = 4.dp

private val ChipGap = 3.dp

/** Имя автора реакции: «вы» / имя агента / имя собеседника. */
private fun authorOf(r: com.zenmerex.app.core.model.Reaction, agentName: String): String = when {
    // Own reactions read as «вы» even when by is "agent".
    r.mine -> "вы"
    r.by == "agent" -> agentName
    else -> r.name ?: "собеседник"
}

/**
 * Строка чипов реакций под пузырём.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BubbleReactions(
    r: MessageReactions,
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn for an empty list, and the measured width is then 0.dp.
    if (r.list.isEmpty()) return
    val accent = if (mine) ink else MaterialTheme.colorScheme.primary
    // На своём пузыре текст на акценте — цвет самого пузыря, на чужом — onPrimary.
    val onAccent = if (mine) bubbleFillColor() else MaterialTheme.colorScheme.onPrimary
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ChipGap),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val chatStyle = LocalChatStyle.current
        val agentName = chatStyle.agentName
        val agentColor = authorBubbleColor(LocalExtraColors.current, LocalExtraColors.current.peach)
        // groupBy keeps first-appearance order, so chips stay in the order the emojis first
        // arrived.
        r.list.groupBy { it.emoji }.forEach { (emoji, who) ->
            val reacted = who.any { it.mine }
            val label = "$emoji, " + who.joinToString(", ") { authorOf(it, agentName) }
            Row(
                modifier = Modifier
                    .background(
                        color = if (reacted) accent else agentColor,
                        shape = RoundedCornerShape(ChipRadius),
                    )
                    .semantics {
                        role = Role.Button
                        contentDescription = label
                        stateDescription = if (reacted) "поставлена" else "нет"
                    }
                    .padding(horizontal = ChipPad, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = AnnotatedString(emoji).withEmojiFont(),
                    fontFamily = emojiFamily,
                    fontSize = ChipEmoji,
                )
                // A single reaction shows only the glyph. The width measurement skips the counter
                // the same way.
                if (who.size > 1) {
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = who.size.toString(),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = if (reacted) onAccent else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

/**
 * Цвет собственного пузыря: первый из `outColors` стиля, иначе `userBubble` из доп. цветов
 * (если задан), иначе primary.
 */
@Composable
private fun bubbleFillColor(): Color =
    LocalChatStyle.current.look.outColors.firstOrNull()?.let { Color(it) }
        ?: LocalExtraColors.current.userBubble.takeIf { it != Color.Unspecified }
        ?: MaterialTheme.colorScheme.primary

/**
 * Ширина строки чипов реакций: сумма ширин чипов (эмодзи-глиф + счётчик при n > 1 +
 * горизонтальный паддинг + 2.dp) плюс зазоры между чипами.
 */
@Composable
fun rememberReactionsWidth(r: MessageReactions?): Dp {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
    // Grouped by emoji exactly as in BubbleReactions, so there is one measured chip per drawn
    // chip. A null or empty list gives 0.dp.
    val groups = r?.list.orEmpty().groupBy { it.emoji }.map { (e, who) -> e to who.size }
    // Keyed on EmojiCatalogCache.value as well, so the width is measured again once the emoji font
    // data changes. The groups pairs compare by content, so a new but equal reaction list keeps
    // the cached value.
    return remember(groups, labelStyle, density, emojiFamily, EmojiCatalogCache.value) {
        if (groups.isEmpty()) 0.dp
        else with(density) {
            var w = 0.dp
            for ((emoji, n) in groups) {
                val glyph = measurer.measure(
                    AnnotatedString(emoji).withEmojiFont(), TextStyle(fontSize = ChipEmoji)
                ).size.width.toDp()
                // The 3.dp must match the Spacer before the counter in BubbleReactions, or the
                // measured width drifts from the drawn one.
                val count = if (n > 1) 3.dp + measurer.measure(
                    n.toString(), labelStyle
                ).size.width.toDp() else 0.dp
                // Example with two chips, each glyph 16dp wide. With n=1: 4*2 + 16 + 0 + 2 = 26dp.
                // With n=3 and a 7dp counter: 8 + 16 + 3 + 7 + 2 = 36dp. The row adds one 3dp gap,
                // giving 65dp.
                w = w + ChipPad * 2 + glyph + count + 2.dp
            }
            // Only reached with at least one group, so the gap count is never negative.
            w + ChipGap * (groups.size - 1)
        }
    }
}
