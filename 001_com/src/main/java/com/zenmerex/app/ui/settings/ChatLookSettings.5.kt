package com.zenmerex.app.ui.settings

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.AppTokens
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.Patterns
import com.zenmerex.app.ui.theme.Wallpaper

/**
 * Grid of pattern tiles, [columns] per row; tapping a tile passes its id to [onPick].
 */
@Composable
private fun PatternGrid(
    list: List<Patterns.Pattern>,
    w: Wallpaper,
    tokens: AppTokens,
    columns: Int,
    modifier: Modifier = Modifier,
    onPick: (String) -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked throws if columns is below 1, and an empty list draws no rows. For example, 7
        // patterns at 3 columns give rows of 3, 3 and 1, and the last row gets 2 spacers.
        list.chunked(columns).forEach { chunk ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                chunk.forEach { p ->
                    val on = p.id == w.pattern
                    val shape = RoundedCornerShape(18.dp)
                    // Clipping comes before clickable so the press ripple stays inside the rounded
                    // shape. The same shape also bounds the border.
                    Column(
                        modifier =
                            Modifier
                                .weight(1f)
                                .clip(shape)
                                .clickable(onClickLabel = p.title) { onPick(p.id) }
                                .semantics {
                                    contentDescription = p.title
                                    selected = on
                                },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(if (columns > 3) 1f else 1.33f)
                                    .clip(shape)
                                    .then(
                                        if (on) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, shape)
                                        else Modifier
                                    ),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Anything inside that reads LocalAppTokens sees the tokens passed
                            // here, not the surrounding value.
                            CompositionLocalProvider(LocalAppTokens provides tokens) {
                                PatternIcon(
                                    w = w,
                                    p = p,
                                    modifier = Modifier.matchParentSize(),
                                )
                            }
                        }
                        // Titles wrap to at most 2 lines. Alignment.Top on the row keeps tile tops
                        // level when titles differ in length.
                        AppText(
                            p.title,
                            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                            color = if (on) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Empty cells so tiles keep same width on the last row.
                repeat(columns - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
