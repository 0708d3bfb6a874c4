package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.floatingGlass

// ── Unit rail: a vertical cluster whose button slots take a small or regular size ──

/// The little vertical cluster of unit buttons.
/// Children read the button size via [LocalUnitButton].
@Composable
private fun UnitRail(small: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Small rails use 29.dp buttons and 4.dp padding; regular ones use 36.dp and 6.dp.
    val unit = if (small) 29.dp else 36.dp
    CompositionLocalProvider(
        LocalUnitButton provides unit,
        // Content inside the rail is drawn in the onSurface ink.
        LocalContentColor provides MaterialTheme.colorScheme.onSurface,
    ) {
        Column(
            modifier = Modifier.padding(if (small) 4.dp else 6.dp),
            content = content,
        )
    }
}

@Composable
fun PresenceLineCard(line: PresenceLine, modifier: Modifier = Modifier, width: Dp = 240.dp) {
    // The menu-style line: text and optional action row on a floating cluster.
    Column(
        modifier = modifier
            .width(width)
            .floatingGlass(RoundedCornerShape(14.dp), 8.dp)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Title (when present) in bold, followed by the text, as one string.
        val titleText = buildAnnotatedString {
            // A null title leaves the text alone; title "Door" with text "open" gives "Door:
            // open", with "Door: " in bold.
            line.title?.let {
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                append("$it: ")
                // Without pop the bold span would also cover the text that follows.
                pop()
            }
            append(line.text)
        }
        Text(
            titleText,
            fontSize = 13.5.sp,
            letterSpacing = 0.sp,
            lineHeight = 18.sp,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 4,
        )
        // With no actions the Row is skipped, so no empty row or extra 8.dp gap follows the text.
        if (line.actions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in line.actions.indices) {
                    // Only the first action gets the Primary style and every later one is
                    // Secondary, so the order of actions sets which one stands out.
                    val (label, go) = line.actions[i]
                    PillButton(
                        label,
                        go,
                        kind = if (i == 0) ButtonKind.Primary else ButtonKind.Secondary,
                        size = ButtonSize.Chip,
                    )
                }
            }
        }
    }
}

/**
 * The default matches the regular rail size, so a reader outside any rail gets 36.dp.
 */
val LocalUnitButton: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 36.dp }
/**
 * Without a provider, readers get a default PresenceLook().
 */
val LocalPresenceLook: ProvidableCompositionLocal<PresenceLook> = staticCompositionLocalOf { PresenceLook() }
