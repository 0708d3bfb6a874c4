package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.UnderBars
import com.zenmerex.app.ui.games.BoardLook

/** Settings page for the look of tables, boards and pieces. A non-board [kind] opens on the look tab. */
@Composable
fun TableLookPage(client: HappierClient, onBack: () -> Unit, kind: TableRules.Kind? = null) {
    val settings by client.accountSettings.collectAsState()
    val own by client.grants.own.collectAsState()
    val tables by client.allTables.collectAsState()
    val me = client.me.collectAsState().value?.id
    val prefs = GameSettings.of(settings)
    val scope = rememberCoroutineScope()
    val failed = remember { mutableStateOf(false) }
    // Runs once per entry to the page. A failed refresh is swallowed, and the page keeps whatever
    // grants it already holds.
    LaunchedEffect(Unit) { if (!client.isPreview) runCatching { client.refreshGrants() } }
    // In preview the grant list is not refreshed, so the cards, draughts and chess looks already
    // chosen are counted as owned and show unlocked. The set drops duplicates.
    val ownedIds = (own.orEmpty().map { it.item } + if (client.isPreview) {
        prefs.look?.let { listOfNotNull(it.cards, it.draughts, it.chess) }.orEmpty()
    } else emptyList()).toSet()
    val table = TableStyle.of(prefs.tableStyle)
    val cloth = Felt.of(prefs.look?.cloth)
    val deck: Cosmetic = myDeckOf(prefs)
    // The scheme counts as dark when the background luminance is below 0.5.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val bb = BoardLook.of(prefs.board)
    // Keeps the part of the catalog id after the first ':'. An unknown or unset look falls back to
    // "classic".
    val draughtsTheme = com.zenmerex.app.core.grants.CosmeticCatalog.of(prefs.look?.draughts)
        ?.id?.substringAfter(':') ?: "classic"
    val chessTheme = com.zenmerex.app.core.grants.CosmeticCatalog.of(prefs.look?.chess)
        ?.id?.substringAfter(':') ?: "classic"
    // How many draughts tables were honestly won by me.
    val draughtsWins = remember(tables, me) {
        // Counted again only when tables or me change.
        tables.values.count { it.kind == TableRules.Kind.Draughts && it.honestWinBy(me) }
    }
    // Only the first composition sets this, because remember has no key. A later change of kind
    // does not switch tabs. A null kind opens the board tab.
    val lookTab = remember { mutableStateOf(kind != null && !kind.board) }
    UnderBars(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        topContent = { topBarContent(onBack) },
    ) {
        tableLookContent(bb, draughtsTheme, chessTheme, ownedIds, failed, table, dark, cloth, deck, lookTab, scope, client, draughtsWins, prefs)
    }
}

@Composable private fun LookHeading(title: String) { com.zenmerex.app.ui.GroupHeading(title, Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 8.dp)) }
