package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MoviePass
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CardSurface

@Composable
private fun SwipeCard(
    cardKey: String,
    swipe: SwipeState,
    again: Boolean,
    onAnswer: (MovieStatus) -> Unit,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    // This scope lasts across recompositions and is cancelled when the card leaves the
    // composition, which also stops any running swipe animation.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Converted with the current density, so the swipe distance needed to answer is 96 dp on every
    // screen, not 96 raw pixels.
    val threshold = with(density) { 96.dp.toPx() }

    // Reassigned on every recomposition, so the swipe state always calls the onAnswer from the
    // latest composition rather than the first one.
    swipe.onAnswer = onAnswer

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        swipeCardInner(swipe, threshold, cardKey, scope, onTap, content, again)
    }
}

/** The swipe-choice stamp. With no status to show it reads a neutral "Не сейчас". On the
 *  second-chance card Want and Rewatch both show as Rewatch; any other status shows the
 *  neutral stamp. */
@Composable
private fun Stamp(status: MovieStatus, again: Boolean, modifier: Modifier) {
    // Shown is null only on the second-chance card, so the neutral stamp never appears on a
    // first-pass card.
    val shown = if (!again) status
                else if (status == MovieStatus.Want || status == MovieStatus.Rewatch) MovieStatus.Rewatch
                else null
    val color = shown?.let { statusColor(it) } ?: MaterialTheme.colorScheme.onSurfaceVariant
    val title = shown?.title ?: "Не сейчас"
    AppText(
        title.uppercase(),
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
            .border(2.dp, color, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 4.dp),
        color = color, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
fun statusColor(status: MovieStatus): Color = when (status) {
    MovieStatus.Want -> MaterialTheme.colorScheme.primary
    MovieStatus.Skip -> MaterialTheme.colorScheme.error
    MovieStatus.Watched, MovieStatus.Rewatch -> MaterialTheme.colorScheme.tertiary
    MovieStatus.Unsure -> MaterialTheme.colorScheme.secondary
}

/** A deck card for [film], built from the facts given by [rememberFilmFacts]; details are
 *  requested only when the card can be opened. */
@Composable
private fun DeckCard(
    film: FoundMovie,
    client: HappierClient,
    onOpen: (() -> Unit)?,
    again: MovieItem? = null,
    onShare: (() -> Unit)? = null,
) {
    val f = rememberFilmFacts(film, client, fetchDetails = onOpen != null)
    CardSurface(modifier = Modifier.fillMaxSize()) {
        deckCardInner(f, film, onOpen, onShare, again)
    }
}

// Readers of the stored watchlist and pass maps held in state.
private fun storedMovies(stored: State<Map<String, SealedKvItems.Stored<MovieItem>>>): Map<String, SealedKvItems.Stored<MovieItem>> =
    stored.value
private fun storedPasses(passes: State<Map<String, SealedKvItems.Stored<MoviePass>>>): Map<String, SealedKvItems.Stored<MoviePass>> =
    passes.value
