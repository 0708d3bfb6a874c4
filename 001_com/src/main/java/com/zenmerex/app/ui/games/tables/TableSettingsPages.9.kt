package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import kotlinx.coroutines.CoroutineScope

// Body of the side-set page: save-failure notice, current set, tiles to add, and the action buttons.
@Composable
private fun ColumnScope.SideSetPageContent(deck: Cosmetic, failed: MutableState<Boolean>, set: MutableState<List<String>>, art: DeckArt, scope: CoroutineScope, client: HappierClient, onBack: () -> Unit) {
    // navigationBarsPadding keeps the action buttons and note clear of the system navigation bar.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 24.dp)) {
        // Dismissing the notice clears the shared failed flag.
        if (isSideSetFailed(failed)) Notice("Не сохранилось — проверьте связь и попробуйте ещё раз", dismissLabel = "Понятно", onDismiss = { setSideSetFailed(failed, false) })
        // The count comes from the working set, so it reflects unsaved edits.
        SectionHead("Ваш набор", "${sideSetCards(set).size} из 10 · колода «${deck.short}»")
        CardSurface(Modifier.fillMaxWidth()) { sideSetArtTiles(set, art) }
        SectionHead("Добавить", "каждой не больше ${copiesWord(2)}")
        CardSurface(Modifier.fillMaxWidth()) { sideSetCopyTiles(set, art) }
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Reset only replaces the local working set with the sorted default side deck. Nothing
            // is sent through the client until Готово is pressed.
            PillButton("Обычный", { setSideSetCards(set, sortedSet(TableCards.DEFAULT_SIDE_DECK)) }, Modifier.weight(1f), kind = ButtonKind.Secondary, leadingIcon = Icons.Outlined.RestartAlt)
            // This button only calls sideSetDone while the current cards pass
            // TableCards.isSideDeck. A failed save is reported through the failed flag and shown
            // by the notice above.
            PillButton("Готово", { sideSetDone(scope, set, client, onBack, failed) }, Modifier.weight(1f), enabled = TableCards.isSideDeck(sideSetCards(set)))
        }
        AppText("Перед партией из набора случайно берутся 4 карты — ваша рука на всю партию. Набор видите только вы; карты, которые сыграли, видят все.", Modifier.padding(start = 6.dp, top = 12.dp, end = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
