package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.SettingsMenuRow
import com.zenmerex.app.ui.quietStyle

/**
 * Draws the limits tile either inside the settings menu (embedded) or standalone. Exactly one
 * branch of the when below renders, and none takes precedence over cards and rings.
 */
@Composable
private fun LimitsTileContent(
    embedded: Boolean,
    open: Boolean,
    none: Boolean,
    onClick: () -> Unit,
    cards: List<LimitCards.Card>,
    rings: List<LimitRing>,
) {
    // Bottom stays 16dp in both modes. Only the sides and top shrink when embedded.
    Column(
        modifier = Modifier.padding(
            start = if (embedded) 0.dp else 16.dp,
            top = if (embedded) 6.dp else 14.dp,
            end = if (embedded) 0.dp else 16.dp,
            bottom = 16.dp,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // В меню — строка меню, иначе — строка с заголовком.
        if (embedded) {
            SettingsMenuRow(
                title = "Подписки и лимиты",
                icon = Icons.Outlined.Speed,
                hue = Hue.Amber,
                isOpen = open,
                value = if (none) "Нет" else null,
                onClick = onClick,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Icons.Outlined.Speed, Hue.Amber)
                Spacer(Modifier.width(14.dp))
                AppText(
                    "Подписки и лимиты",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                if (none) {
                    AppText(
                        "нет",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.outline,
                )
            }
        }

        // Embedded mode has no side padding on the column, so content gets its own 10dp inset.
        // Standalone already has 16dp from the column.
        val wrap = if (embedded) Modifier.padding(horizontal = 10.dp) else Modifier

        // Order matters: with none true, cards and rings are ignored. Empty cards shows framed
        // empty rings even when rings is non-empty.
        when {
            // Нет подписок — один тап: отмечаем запрос на добавление и
            //  сразу открываем список.
            none -> ActionRow(
                "Добавить подписку или ключ",
                Icons.Outlined.Add,
                onClick = remember(onClick) {
                    {
                        // The flag is set before onClick runs, so it is already true when the list
                        // opens. The wrapping remember rebuilds this lambda only when onClick
                        // changes.
                        SubscriptionsAdd.asked.value = true
                        onClick()
                    }
                },
            )
            // Карточек нет — пустые кольца с рамками.
            cards.isEmpty() -> LimitRingsRow(
                emptyList(), wrap, frames = true,
            )
            // Подписки есть, но колец нет. Пишем, почему пусто.
            rings.isEmpty() -> AppText(
                noRingsText(cards),
                style = quietStyle(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = wrap.padding(top = 10.dp),
            )
            // Есть кольца — рисуем их.
            else -> LimitRingsRow(rings, wrap)
        }
    }
}
