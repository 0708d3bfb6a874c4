package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

// Card area of the side set page: the cards box followed by an info icon and a hint line.
@Composable
private fun SideSetCardArea(setDelegate: MutableState<List<String>>, art: DeckArt) {
    Column(
        modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The BoxWithConstraints scope is passed on so the card box can size itself from the
            // measured width.
            SideSetCardBox(setDelegate, art, scope = this)
        }
        Row(
            modifier = Modifier.padding(start = 18.dp, top = 14.dp, end = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description because the hint text beside it carries the meaning for
            // screen readers.
            Icon(imageVector = Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(text = "Нажмите на карту, чтобы убрать", modifier = Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// Adds the card to the side set and keeps the set sorted.
private fun addCardToSideSet(card: String, setDelegate: MutableState<List<String>>) {
    val list = readSideSet(setDelegate)
    // The new card is appended before sorting, so it lands in sorted position rather than at the
    // end of the list.
    writeSideSet(setDelegate, sortedSet(list + card))
}

// Accessibility description of a card button, including how many copies are in the set.
private fun describeSideSetCard(card: String, n: Int, semantics: SemanticsPropertyReceiver) {
    // With n at zero the count suffix is dropped and only the card words are read.
    semantics.contentDescription = sideWords(card) + if (n > 0) ", в наборе $n" else ""
    // The Button role makes screen readers announce the card as tappable.
    semantics.role = Role.Button
}
