/*
 * Emoji input for a text field: a toggle button switches between the system keyboard and an emoji
 * panel that floats above the field. Open or closed, the recent emoji and the remembered skin
 * tones all live in the shared EmojiKeyboardState, which both the button and the panel read, so
 * the two stay in step. The panel builds one flat list of cells (section titles and emoji) from
 * the catalogue or from a search. The same list feeds both the section chips and the grid, so a
 * chip's index is also its grid position. A picked emoji is recorded in the state first and then
 * handed to the caller.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.zenmerex.app.core.emoji.EmojiCatalog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.quietStyle
import kotlinx.coroutines.launch

/**
 * Кнопка эмодзи в строке поля ввода: открывает панель [EmojiFieldPopup], а открытую закрывает и
 * возвращает ввод в поле [fieldFocus].
 */
@Composable
fun EmojiToggleButton(state: EmojiKeyboardState, fieldFocus: FocusRequester, size: Dp = 40.dp) {
    IconButton(
        onClick = {
            if (state.open) {
                // Closing comes before the focus request, so the field gets the input back once
                // the panel is gone.
                state.close()
                // requestFocus throws when the requester is not attached to a focusable node, so a
                // field that is not on screen is skipped.
                runCatching { fieldFocus.requestFocus() }
            } else state.openPanel()
        },
        size = size,
        title = if (state.open) "Клавиатура" else "Эмодзи",
        active = state.open,
    ) { Icon(if (state.open) Icons.Outlined.Keyboard else Icons.Outlined.EmojiEmotions, null) }
}

/** Ставит панель над полем, от его левого края; не влезающую по ширине сдвигает в окно. */
private object AboveField : PopupPositionProvider {
    /**
     * Example: anchor left 100, window width 400 and popup width 360 give min(100, 40) = 40; a
     * popup wider than the window gives a negative x, which is clamped to 0. The y is the field's
     * top minus the popup's height, also clamped at 0, so near the top of the window the panel
     * overlaps the field instead of leaving the window.
     */
    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        anchorBounds.left.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0),
        (anchorBounds.top - popupContentSize.height).coerceAtLeast(0),
    )
}

/**
 * Панель эмодзи над полем, пока [emoji] открыта: поиск, недавние и группы каталога. Выбранный
 * символ (с запомненным оттенком кожи) уходит в [onValue]; долгое нажатие на эмодзи с оттенками
 * предлагает их выбрать. Кнопка «Стереть» зовёт [onBackspace], Esc закрывает панель.
 */
@Composable
fun EmojiFieldPopup(emoji: EmojiKeyboardState, onValue: (String) -> Unit, onBackspace: () -> Unit) {
    // Nothing is composed while the panel is closed, so the query and the tone row are dropped and
    // start empty each time it opens.
    if (!emoji.open) return
    // Null until the catalogue is loaded; until then the cell list is empty and the chips row is
    // hidden.
    val catalog = rememberEmojiCatalog()
    var query by remember { mutableStateOf("") }
    // The emoji whose skin-tone row is shown; a long press sets it and picking a tone clears it.
    var toning by remember { mutableStateOf<EmojiCatalog.Emoji?>(null) }
    val grid = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Every pick, from the grid or from the tone row, goes through here, so emoji.used sees it
    // before onValue does.
    fun pick(text: String) {
        emoji.used(text)
        onValue(text)
    }
    // The list is rebuilt when the catalogue, the query, the recent list or the tones change. With
    // a non-blank query the cells are the search results only, without titles. Otherwise a Recent
    // section comes first when there is one, then each catalogue group as a title followed by its
    // emoji.
    val cells = remember<List<Cell>>(catalog, query, emoji.recent, emoji.tones) {
        if (catalog == null) emptyList()
        else if (query.isNotBlank()) catalog.search(query, recent = emoji.recent).map { Cell.Item("search", it.text, it) }
        else buildList<Cell> {
            if (emoji.recent.isNotEmpty()) {
                add(Cell.Title("recent", "Недавние"))
                // A recent entry that the catalogue does not find keeps a null base, so it is
                // shown as stored and offers no tone choice.
                emoji.recent.forEach { add(Cell.Item("recent", it, catalog.find(it))) }
            }
            for (g in catalog.groups) {
                add(Cell.Title(g.id, g.title))
                g.items.forEach { add(Cell.Item(g.id, it.text, it)) }
            }
        }
    }
    // The popup does not take focus, so the field keeps it while the panel is open; Esc reaches
    // the panel through the key handler.
    Popup(AboveField, properties = PopupProperties(focusable = false), onKeyEvent = EscapeKeyHandler(emoji)) {
        Surface(
            Modifier.width(360.dp).height(emoji.keyboardHeight).padding(bottom = 8.dp),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            Column {
                Row(Modifier.padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (query.isNotEmpty()) {
                        // Clears the query and the state's searching flag together, so both agree
                        // that the sections are back.
                        IconButton({ query = ""; emoji.searching = false }, content = ComposableSingletonsEmojiKeyboard.lambda1725814327)
                    }
                    // searching follows whether the query has visible text; spaces alone keep the
                    // sections shown, matching the isNotBlank check that builds the cells.
                    AppTextField(
                        value = query,
                        onValueChange = { query = it; emoji.searching = it.isNotBlank() },
                        modifier = Modifier.weight(1f),
                        placeholder = { AppText("Найти эмодзи") },
                        singleLine = true,
                    )
                    IconButton(onBackspace, content = ComposableSingletonsEmojiKeyboard.lambda360604411)
                    IconButton({ emoji.close() }, content = ComposableSingletonsEmojiKeyboard.lambda753005155)
                }
                // Chips appear only over the sectioned list, because search results have no titles
                // to jump to.
                if (query.isBlank() && catalog != null) {
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // i is the index in cells, which is also the grid item index because the
                        // grid shows one item per cell, so a chip scrolls straight to its title.
                        cells.forEachIndexed { i, c ->
                            if (c is Cell.Title) AppText(
                                c.text,
                                Modifier.clip(CircleShape).combinedClickable { scope.launch { scrollGridToItem(grid, i) } }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                style = quietStyle(),
                                maxLines = 1,
                            )
                        }
                    }
                }
                // The variants are the base emoji followed by its tones. A pick stores the choice
                // for that base before inserting it, so the grid shows the emoji in that tone from
                // then on.
                toning?.let { base ->
                    Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        (listOf(base.text) + base.tones).forEach { variant ->
                            EmojiCellText(variant) {
                                emoji.toned(base.text, variant)
                                toning = null
                                pick(variant)
                            }
                        }
                    }
                }
                // Cells are at least 40dp wide, matching EmojiCellText, so the number of columns
                // follows the panel width.
                LazyVerticalGrid(GridCells.Adaptive(40.dp), state = grid, modifier = Modifier.padding(horizontal = 6.dp)) {
                    // Titles span the whole row, so each section starts on a new line.
                    items(cells.size, span = { i -> GridItemSpan(if (cells[i] is Cell.Title) maxLineSpan else 1) }) { i ->
                        when (val c = cells[i]) {
                            is Cell.Title -> AppText(
                                c.text, Modifier.padding(start = 6.dp, top = 8.dp, bottom = 4.dp),
                                style = quietStyle(), fontWeight = FontWeight.SemiBold,
                            )
                            is Cell.Item -> {
                                // Эмодзи с оттенками ставится в запомненном оттенке.
                                val shown = c.base?.let { emoji.tones[it.text] } ?: c.emoji
                                // A long press is offered only for catalogue emoji that have
                                // tones; otherwise onLong is null and a long press does nothing
                                // extra. The inserted text is the variant shown, so the remembered
                                // tone applies.
                                EmojiCellText(shown, onLong = c.base?.takeIf { it.tones.isNotEmpty() }?.let { { toning = it } }) { pick(shown) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Одна клетка с эмодзи: нажатие — [onClick], долгое нажатие — [onLong]. */
@Composable
private fun EmojiCellText(text: String, onLong: (() -> Unit)? = null, onClick: () -> Unit) {
    // A fixed 40dp square, the grid's minimum cell width, with the emoji centred in the emoji
    // font; a null onLong leaves only the plain click.
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).combinedClickable(onLongClick = onLong, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, fontFamily = emojiFamily, fontSize = 24.sp, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
    }
}
