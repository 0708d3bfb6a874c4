/*
 * Renders one theme tile of a lazy ribbon by index and marks it selected when its id equals the
 * active id. A long press opens a per-item menu, which the caller draws and can close.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// Тема: содержимое плитки в ленте тем; выбранная — та, чей id совпадает с активным.
private class ThemeRibbonItemContent(
    private val items: List<ThemeItem>,
    private val dark: Boolean,
    private val themeItems: ThemeItems,
    private val onPick: (String?) -> Unit,
    private val menu: @Composable (ThemeItem, Boolean, () -> Unit) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The menu's open flag is remembered per item slot, so each tile keeps its own flag across
        // recompositions.
        val open = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            ThemeTile(
                item = item,
                dark = dark,
                selected = item.id == themeItems.activeId,
                size = 64.dp,
                onClick = remember(onPick, item) { { onPick(item.id) } },
                onLongPress = remember { { open.value = true } },
            )
            // The menu gets the current flag and a callback that resets it to false.
            menu(item, open.value, remember { { open.value = false } })
        }
    }
}
