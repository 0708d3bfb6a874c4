package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.PictureTile
import com.zenmerex.app.ui.fieldColor
import com.zenmerex.app.ui.games.BoardLook
import kotlinx.coroutines.CoroutineScope

// Table settings pages: the rows of board looks and cosmetic choices, and the felt
// tiles drawn for them. Members used here that are declared elsewhere in this file:
// @Composable private fun SetPair(set: String, draughts: Boolean)
// private fun tableLookChoose(scope: CoroutineScope, client: HappierClient, failed: MutableState<Boolean>, c: Cosmetic)
// private fun tableLookBoardPick(b: BoardLook, scope: CoroutineScope, client: HappierClient, failed: MutableState<Boolean>)
// @Composable private fun tableLookBoardTile(b: BoardLook, box: BoxScope)

@Composable
private fun RowScope.tableLookBoardRow(
    board: BoardLook,
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
) {
    // Draws one tile per BoardLook entry; only the entry equal to board is selected.
    BoardLook.entries.forEach { b ->
        PictureTile(
            label = b.title,
            selected = b == board,
            modifier = Modifier.weight(1f),
            width = 64.dp, height = 64.dp, padding = 10.dp,
            onClick = remember(scope, client, b) { { tableLookBoardPick(b, scope, client, failed) } },
        ) { tableLookBoardTile(b, this) }
    }
}

@Composable
private fun RowScope.tableLookCosmeticRow(
    kind: CosmeticKind,
    owned: Set<String>,
    draughtsWins: Int,
    chosen: String,
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
) {
    val items = CosmeticCatalog.all.filter { c -> c.kind == kind }
    // The set is the id after its first ':', or the whole id if it has none.
    items.forEach { c ->
        val set = c.id.substringAfter(':')
        // Only exclusive items absent from owned lock; non-exclusive items never lock.
        val locked = c.exclusive && c.id !in owned
        // Non-exclusive items get no caption. A locked draughts item shows progress capped at 9,
        // so 12 wins without ownership reads "9 из 10" and never a full count while still locked.
        val caption = if (!c.exclusive) null
            else if (!locked) "особый · " +
                (if (kind == CosmeticKind.Draughts) "за 10 побед" else "мат за 20 ходов")
            else if (kind == CosmeticKind.Draughts) "особый · ${draughtsWins.coerceAtMost(9)} из 10 побед"
            else "особый · мат за 20 ходов"
        // A locked item is never shown selected, even when its set matches chosen. The gold set
        // gets a gradient scrim instead of the field tint.
        PictureTile(
            label = c.short, selected = set == chosen && !locked,
            modifier = Modifier.weight(1f),
            caption = caption,
            width = 78.dp,
            lockTint = if (set == "gold") null else fieldColor(),
            lockScrim = if (set == "gold")
                Brush.radialGradient(listOf(Color(0xFF8C8498), Color(0xFF4C465A)))
            else null,
            locked = locked,
            onClick = remember(scope, client, c) { { tableLookChoose(scope, client, failed, c) } },
        ) { SetPair(set, draughts = kind == CosmeticKind.Draughts) }
    }
}

/**
 * Picking a felt goes through the same choose path as other cosmetics.
 */
private fun tableLookFeltPick(
    c: Cosmetic,
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
) = tableLookChoose(scope, client, failed, c)

@Composable
private fun BoxScope.tableLookFeltTile(c: Cosmetic) {
    // The draw lambda is rebuilt only when the cosmetic changes.
    Canvas(
        Modifier.fillMaxSize(),
        onDraw = remember(c) {
            {
                // An id that Felt does not recognise draws the green felt.
                val felt = Felt.of(c.id) ?: Felt.green
                feltLight(
                    felt,
                    Rect(Offset.Zero, size),
                    warmth = 0.5f,
                    stitchAlpha = 0.8f,
                    renderAlpha = 0.8f,
                )
            }
        },
    )
}
