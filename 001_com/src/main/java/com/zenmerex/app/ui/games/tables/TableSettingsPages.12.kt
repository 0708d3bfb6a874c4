package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.PictureTile
import com.zenmerex.app.ui.fieldColor
import kotlinx.coroutines.CoroutineScope

/* ── Appearance: the table's cloth and deck. ── */

@Composable
private fun RowScope.clothLookRow(
    cloths: List<Cosmetic>, prefs: GameSettings, scope: CoroutineScope,
    client: HappierClient, failed: MutableState<Boolean>,
    modifierProvider: () -> Modifier,
) {
    for (c in cloths) {
        // Without a saved look the green cloth counts as selected.
        val look = prefs.look
        // Elvis binds tighter than ==, so this compares c.id with the saved cloth, or with the
        // green cloth's id when there is no saved look. Each tile asks modifierProvider for its
        // own modifier.
        PictureTile(
            c.short,
            selected = c.id == look?.cloth ?: com.zenmerex.app.core.grants.CosmeticCatalog.GREEN_CLOTH.id,
            modifier = modifierProvider(),
            height = 56.dp,
            alpha = 16.dp,
            onActivate = { clothChooseAction(c, scope, client, failed) },
        ) {
            clothContent(c)
        }
    }
}

private fun deckChooseAction(
    c: Cosmetic, scope: CoroutineScope, client: HappierClient, failed: MutableState<Boolean>,
) {
    choose(scope, client, failed, c)
}

@Composable
private fun BoxScope.deckContent(
    c: Cosmetic,
) {
    // Every deck tile shows the same card face, so only the deck art differs. The card is tilted 6
    // degrees counterclockwise.
    TableCard(
        CardFace.Play("AS", DeckArt.of(c.id)),
        size = 44.dp,
        modifier = Modifier.graphicsLayer { rotationZ = -6f },
    )
}

@Composable
private fun RowScope.deckLookRow(
    owned: Set<String>, deck: Cosmetic, scope: CoroutineScope,
    client: HappierClient, failed: MutableState<Boolean>,
    modifierProvider: () -> Modifier,
) {
    val decks = CosmeticCatalog.choosable(CosmeticKind.Deck, owned)
    // Each tile takes weight 1 so it matches the padding spacers. Two choosable decks give two
    // tiles plus two spacers. More than four gives no padding, so the tiles narrow.
    decks.forEach { c ->
        PictureTile(
            c.short,
            selected = c.id == deck.id,
            modifier = Modifier.weight(1f),
            height = 86.dp,
            alpha = 16.dp,
            background = fieldColor(),
            onActivate = { deckChooseAction(c, scope, client, failed) },
        ) { deckContent(c) }
    }
    // Pad the row to four slots so the tiles keep their width.
    repeat((4 - decks.size).coerceAtLeast(0)) { Spacer(Modifier.weight(1f)) }
}
