package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.games.GamePiece

/** Three floating cards showing the equipped deck. */
@Composable private fun LookCards(art: DeckArt) = Box(
    Modifier.size(150.dp, 110.dp), contentAlignment = Alignment.TopStart
) {
    // A Box draws its children in order, so each later card sits over the one to its left. The x
    // offsets step by 30dp and the rotations fan the cards out.
    TableCard(CardFace.Play("TS", art), 54.dp,
        Modifier.offset(18.dp, 22.dp).graphicsLayer { rotationZ = -11f })
    TableCard(CardFace.Play("KH", art), 54.dp,
        Modifier.offset(48.dp, 18.dp).graphicsLayer { rotationZ = 4f })
    TableCard(CardFace.Play("7D", DeckArt.classic), 54.dp,
        Modifier.offset(78.dp, 24.dp).graphicsLayer { rotationZ = 13f })
}

/** Two overlapping pieces previewing a piece set. */
@Composable private fun SetPair(set: String, draughts: Boolean) = Row(
    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
) {
    if (draughts) {
        GamePiece('M', true, 46.dp, set = set)
        // Offset only shifts drawing, not measurement, so the Row still reserves full width and
        // the 14dp overlap leaves trailing space.
        GamePiece('D', false, 46.dp, Modifier.offset(x = (-14).dp), set = set)
    } else {
        GamePiece('K', true, 44.dp, set = set)
        GamePiece('N', false, 40.dp, Modifier.offset(x = (-12).dp), set = set)
    }
}
