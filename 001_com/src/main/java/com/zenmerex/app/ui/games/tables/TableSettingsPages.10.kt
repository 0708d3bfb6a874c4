package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.PictureTile
import com.zenmerex.app.ui.SettingsPageColumn
import com.zenmerex.app.ui.games.BoardDress
import com.zenmerex.app.ui.games.BoardLook
import com.zenmerex.app.ui.games.BoardPictures
import com.zenmerex.app.ui.games.FramedBoard
import com.zenmerex.app.ui.games.GamesPageBar
import com.zenmerex.app.ui.games.localBoardDress
import kotlinx.coroutines.CoroutineScope

/** Содержимое страницы сета — колонка шириной до 640 dp. */
@Composable
private fun sideSetPageBody(
    deck: Cosmetic,
    failed: MutableState<Boolean>,
    setState: MutableState<Boolean>,
    art: DeckArt,
    scope: CoroutineScope,
    client: HappierClient,
    onBack: () -> Unit,
) = SettingsPageColumn(maxWidth = 640.dp) {
    sideSetPageContent(deck, failed, setState, art, scope, client, onBack)
}

/** Бар подстраницы «Оформление» — заголовок + ← назад. */
@Composable
private fun tableLookBar(onBack: () -> Unit) {
    GamesPageBar("Оформление", onBack)
}

/** Превью интерьера стола: на вкладке 0 — доска с шашками, иначе — карты. */
@Composable
private fun lookRoomContent(
    style: TableStyle, dark: Boolean, felt: Felt, board: BoardLook, draughtsSet: String, deck: Cosmetic,
    tab: MutableState<Int>,
) {
    LookRoom(style, dark, felt,
        Modifier.fillMaxWidth().height(190.dp),
        radius = 26.dp) {
        // Tab 0 previews the draughts board; every other tab index shows the cards of the chosen
        // deck.
        if (tab.value == 0) {
            // Falls back to "Классика" when the catalog has no "draughts:" entry for this set or
            // the entry has no short name.
            val set = CosmeticCatalog.of("draughts:$draughtsSet")?.short ?: "Классика"
            FramedBoard(BoardPictures.draughtsMove, rim = true,
                modifier = Modifier.size(150.dp), 5.dp, humanIsDark = true,
                desc = "Доска «${board.title}» с вашими шашками «$set»")
        } else LookCards(DeckArt.of(deck.id))
    }
}

/** Карточки вариантов стиля стола — превью комнаты, тап сразу сохраняет выбор. */
@Composable
private fun RowScope.tableLookStyleRow(
    style: TableStyle, scope: CoroutineScope, client: HappierClient,
    failed: MutableState<Boolean>, dark: Boolean, felt: Felt,
) {
    // One equal-width tile per TableStyle entry; the tile matching the current style is marked
    // selected.
    for (t in TableStyle.entries) {
        // Each tile's click handler is remembered per scope, client and style entry, so
        // recomposition reuses it; the save copies the current settings and changes only
        // tableStyle.
        PictureTile(
            caption = t.title, selected = t == style, modifier = Modifier.weight(1f),
            caption2 = t.sub, height = 86.dp,
            onClick = remember(scope, client, t) {
                { tableLookSave(scope, client, failed) { it.copy(tableStyle = t.key) } }
            },
        ) { LookRoom(t, dark, felt, Modifier.fillMaxSize(), radius = 0.dp, padding = 8.dp) {} }
    }
}

/** Плитка варианта доски: превью под выбранным оформлением. */
@Composable
private fun boardDressContent(b: BoardLook) {
    // The tile supplies its own BoardDress so the sample board is drawn in that variant's look
    // rather than the one currently in effect.
    CompositionLocalProvider(localBoardDress provides BoardDress(b)) {
        FramedBoard(BoardPictures.draughtsSample, maxEdge = 120.dp, humanIsDark = true)
    }
}

/** Сохранить выбранный вариант оформления доски. */
private fun saveBoard(b: BoardLook, scope: CoroutineScope, client: HappierClient, failed: MutableState<Boolean>) =
    tableLookSave(scope, client, failed) { it.copy(boardLook = b.key) }
