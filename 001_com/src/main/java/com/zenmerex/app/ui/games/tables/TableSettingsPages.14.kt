package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.SettingsPageColumn
import com.zenmerex.app.ui.games.BoardLook
import kotlinx.coroutines.CoroutineScope

// Body of the look page: a settings column holding the page content.
@Composable
private fun tableLookPageBody(
    board: BoardLook,
    draughtsSet: String,
    chessSet: String,
    owned: Set<String>,
    failed: MutableState<Boolean>,
    style: TableStyle,
    dark: Boolean,
    felt: Felt,
    deck: Cosmetic,
    tab: MutableState<Int>,
    scope: CoroutineScope,
    client: HappierClient,
    draughtsWins: Int,
    prefs: GameSettings,
) {
    SettingsPageColumn(maxWidth = 664.dp, spacing = 12.dp) {
        tableLookPageContent(
            board, draughtsSet, chessSet, owned, failed, style, dark, felt, deck, tab, scope, client,
            draughtsWins, prefs,
        )
    }
}

// Four items fit across the visible width; the rest scroll horizontally.
@Composable
private fun BoxWithConstraintsScope.lookRowContent(gap: Dp, content: @Composable RowScope.(() -> Modifier) -> Unit) {
    // Four cards and the three gaps between them fill the width left after the 4.dp side padding
    // on each side. For example, 400.dp wide with a 12.dp gap gives (400 - 8 - 36) / 4 = 89.dp per
    // card. The modifier lambda is remembered per width, so it changes only when w does.
    val w = (maxWidth - 8.dp - gap * 3) / 4
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 4.dp, vertical = 0.dp).padding(top = 3.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) { content(remember(w) { { Modifier.width(w) } }) }
}

private fun DrawScope.lookRoomThumb(style: TableStyle, dark: Boolean, felt: Felt, top: Dp) {
    // Room backdrop first, then the table scene with the chosen felt.
    drawRoomPage(style, dark)
    // The scene is drawn after the backdrop so it paints over it; top is converted to pixels with
    // this scope's density.
    drawRoom(style, dark, felt, density, top.toPx())
}

// Fanned tilt of the three preview cards.
private fun GraphicsLayerScope.leftCardTilt() {
    // A negative rotationZ turns the card counterclockwise, fanning it away from the right card.
    rotationZ = -10.0f
}

private fun GraphicsLayerScope.middleCardTilt() {
    rotationZ = 2.0f
}

private fun GraphicsLayerScope.rightCardTilt() {
    rotationZ = 12.0f
}
