package com.zenmerex.app.ui.movies

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.BarInsets
import com.zenmerex.app.ui.twoColumns

// Scrolling body of the movie card: the header block, the action area in a row
// or a single column depending on width, and the source notes.
@Composable
private fun BoxWithConstraintsScope.movieCardPageContent(
    scroll: ScrollState, bars: BarInsets, film: FoundMovie, facts: FilmFacts,
    item: MovieItem?,
    onStatus: (Int) -> Unit,
    client: HappierClient,
    catalog: LoadedCatalog,
    onRemoved: () -> Unit,
) {
    // Wide layouts cap the content at 1080dp and narrow ones at 760dp. Header and body share this
    // cap so their edges line up.
    val wide = maxWidth.twoColumns()
    val maxW = if (wide) 1080.dp else 760.dp
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        // Header: gradient behind the identity block.
        Box(
            Modifier.fillMaxWidth().background(
                brush = Brush.verticalGradient(
                    listOf(lerp(MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.primary, 0.22f),
                        MaterialTheme.colorScheme.background)))
        ) {
            // Status-bar padding comes first, so the 60dp gap starts below the status bar. The
            // width cap comes before the horizontal padding, so the 16dp sits inside the capped
            // width.
            Column(
                Modifier.align(Alignment.TopCenter).statusBarsPadding()
                    .padding(top = 60.dp)
                    .widthIn(max = maxW).fillMaxWidth().padding(horizontal = 16.dp),
            ) { Identity(film, facts, wide) { identityContent(wide, item, onStatus) } }
        }

        // The bottom padding is a fixed 96dp plus bars.bottom, so 40dp of bars gives 136dp.
        // Navigation-bar padding is added on top of that.
        Column(
            Modifier.align(Alignment.CenterHorizontally).widthIn(max = maxW).fillMaxWidth()
                .padding(horizontal = 16.dp).padding(bottom = 96.dp + bars.bottom).navigationBarsPadding(),
        ) {
            // Wide layouts split into two equal-weight columns. Narrow ones stack everything in
            // one column with Answers first and use the answer variants of the mark and mine
            // content.
            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        if (item != null) MarkCard(item) { markContent(item, client, it) }
                        About(film, facts)
                        if (item != null) CatalogLink(client, catalog, item, film)
                        if (item != null) Alike(client, catalog, item, onRemoved)
                    }
                    Column(Modifier.weight(1f)) {
                        if (item != null) Mine(item, mineCard(item, client))
                        People(film)
                        Scores(film, facts)
                        Links(film, facts)
                    }
                }
            } else {
                // Answers is called even when item is null. The item-only cards below it are
                // skipped in that case.
                Answers(item, onStatus, Modifier.padding(top = 4.dp))
                if (item != null) {
                    MarkCard(item) { markAnswerContent(item, client, it) }
                    Mine(item, mineAnswer(item, client))
                    CatalogLink(client, catalog, item, film)
                    Alike(client, catalog, item, onRemoved)
                }
                About(film, facts)
                People(film)
                Scores(film, facts)
                Links(film, facts)
            }

            // Attribution: CC0 facts + Wikipedia text licence.
            val which = listOfNotNull(
                "Каталог — Викиданные (CC0)".takeIf { film.wikidata != null },
                "Описание и картинка — Википедия (CC BY-SA)".takeIf { facts.facts != null },
            )
            // The credit line appears only when at least one source applies. Both sources give "A.
            // B." and one gives "A.".
            if (which.isNotEmpty()) {
                AppText(which.joinToString(". ") + ".",
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center)
            }
        }
    }
}
