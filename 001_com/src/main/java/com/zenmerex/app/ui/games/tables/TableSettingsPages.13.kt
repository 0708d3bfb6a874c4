package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.games.BoardDress
import com.zenmerex.app.ui.games.BoardLook
import com.zenmerex.app.ui.games.LocalBoardDress
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the table look page: a save-failure notice, a live preview, the board/cards tabs
 * and the rows of table, board, piece set, cloth and deck choices.
 */
@Composable
private fun ColumnScope.TableLookContent(
    board: BoardLook,
    draughtsSet: String,
    chessSet: String,
    owned: Set<String>,
    failedState: MutableState<Boolean>,
    style: TableStyle,
    dark: Boolean,
    felt: Felt,
    deck: Cosmetic,
    tabState: MutableState<Int>,
    scope: CoroutineScope,
    client: HappierClient,
    draughtsWins: Int,
    prefs: GameSettings,
) {
    // Reads and writes go through the caller's state, so this flag is shared with every choice row
    // below, which gets failedState and can raise it.
    var failed by failedState
    var tab by tabState

    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 24.dp)) {
        if (failed) {
            // Dismissing the notice clears the shared flag, so it shows again only when a save
            // fails again.
            Notice("Не сохранилось — проверьте связь и попробуйте ещё раз", action = "Понятно") { failed = false }
        }
        // The preview draws with the chosen board and piece set.
        CompositionLocalProvider(LocalBoardDress provides BoardDress(board, draughtsSet, draughtsSet)) {
            // The preview gets the tab, so it redraws as tab 0 (boards) or tab 1 (cards).
            TablePreview(style, dark, felt, board, draughtsSet, deck, tab)
        }
        SegmentedControl(
            listOf(0 to "Доски", 1 to "Карты"),
            tab,
            Modifier.padding(top = 12.dp, bottom = 4.dp),
        ) { tab = it }
        LookHeading("Стол")
        // The table style row sits outside the tab check, so it shows on both tabs.
        LookRow { TableStyleChoices(style, scope, client, failedState, dark, felt, it) }
        if (tab == 0) {
            LookHeading("Доска")
            LookRow(gap = 6.dp) { BoardChoices(board, scope, client, failedState, it) }
            // Draughts and chess use one layout. Each pair gives the row its kind, heading and
            // current choice.
            for ((k, title, chosen) in listOf(
                Triple(CosmeticKind.Draughts, "Шашки", draughtsSet),
                Triple(CosmeticKind.Chess, "Фигуры", chessSet),
            )) {
                LookHeading(title)
                LookRow { SetChoices(k, owned, draughtsWins, chosen, scope, client, failedState, it) }
            }
        } else {
            LookHeading("Сукно")
            // The cloth list depends on the owned set. Its size decides whether the row scrolls,
            // so five cloths scroll and four do not.
            val cloths = CosmeticCatalog.choosable(CosmeticKind.Cloth, owned)
            // Scroll the row only when the cloths do not fit.
            LookRow(scroll = cloths.size > 4) { ClothChoices(cloths, prefs, scope, client, failedState, it) }
            LookHeading("Колода")
            LookRow { DeckChoices(owned, deck, scope, client, failedState, it) }
        }
        AppText(
            "Свой набор видят соперники — как вашу колоду. Стол и доску видите только вы. Особые наборы открываются за достижения.",
            Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = quietStyle().copy(fontSize = 13.sp),
        )
    }
}
