package com.zenmerex.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Тема: содержимое плитки в ленте тем; выбранная — та, чей id совпадает с активным.
private class ThemeRibbonItemContent(
    private val items: List<ThemeItem>,
    private val dark: Boolean,
    private val themeItems: ThemeItems,
    private val onPick: (ThemeItem) -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // tId holds the whole ThemeItem; its id drives selection below.
        val tId = items[index]
        ThemeTile(
            item = tId,
            dark = dark,
            selected = tId.id == themeItems.activeId,
            height = 64.dp,
            onClick = { onPick(tId) },
            onRestore = null,
        )
    }
}
