package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.tapClickable

/** Стишки + хранимые стишки. */
@Composable
private fun PoemsPage(onBack: () -> Unit) {
    // Read once while the page stays in composition. Later changes to PoemIndex.all are not picked
    // up until it is re-entered.
    val poems = remember { PoemIndex.all }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
    ) {
        val p = LocalTableOnColors.current
        ButtonsHeader("Стишки", onBack)
        Column(
            Modifier
                .fillMaxSize()
                .background(p.background)
                .verticalScroll(rememberScrollState())
        ) {


            if (poems.isEmpty()) {
                Text("Пока нет стишков", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Leaves only the inner column, so the empty message replaces the list and the
                // expand state is never created.
                return@Column
            }

            // Holding a single id lets only one poem be open at a time. Tapping the open one sets
            // it back to null. Poems sharing an id would open and close together.
            var expandedId by remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
            Column(Modifier.padding(horizontal = 12.dp)) {
                poems.forEachIndexed { i, poem ->
                    if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outline)
                    PoemRow(
                        poem = poem,
                        expanded = expandedId == poem.id,
                        onClick = {
                            expandedId = if (expandedId == poem.id) null else poem.id
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun PoemRow(poem: Poem, expanded: Boolean, onClick: () -> Unit) {
    val theme = LocalTableTheme.current
    val c = LocalTableOnColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The weight lets the title take the remaining width and ellipsize, keeping the arrow
            // visible.
            Text(
                poem.title,
                style = theme.textStyle(15f, fontWeight = FontWeight.Medium),
                color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Icon(
                if (expanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp),
            )
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            Text(
                poem.text,
                style = theme.textStyle(13.5f),
                color = c.text2,
            )
        }
    }
}

/** Боковой сет: две строки по пять слотов. Тап по карте убирает её из сета,
 *  пустой слот рисуется пунктирной рамкой с плюсом. */
@Composable
private fun BoxWithConstraintsScope.SideSetsRow(
    setState: MutableState<List<String>>,
    art: DeckArt,
) {
    var set by setState
    // Пять карт в строку с отступами по краям и между слотами, но не шире 56.dp.
    val w = minOf(56.dp, (maxWidth - 32.dp - 6.dp * 4) / 5)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The layout is fixed at two rows of five, ten slots in all.
        for (r in 0 until 2) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            ) {
                for (c in 0 until 5) {
                    // Slot r*5+c maps the list in reading order. Slots past the end of the list
                    // are drawn as empty. Entries after the tenth are never shown.
                    val card = set.getOrNull(r * 5 + c)
                    if (card != null) {
                        Box(
                            Modifier
                                .tapClickable(label = "Убрать") { set = set - card }
                                .semantics { contentDescription = card },
                        ) {
                            TableCard(CardFace.Side(card, art), w)
                        }
                    } else {
                        Box(
                            Modifier
                                .size(w, w * 1.4f)
                                .dashed(
                                    MaterialTheme.colorScheme.primary,
                                    8.dp,
                                    2.dp,
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Outlined.Add, null, tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        }
    }
}
