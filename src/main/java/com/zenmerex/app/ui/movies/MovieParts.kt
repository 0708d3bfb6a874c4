/*
 * Gathers the shared building blocks of the movie pages: status icon and colour maps, and
 * composables for posters, poster fans, answer and rating buttons, list rows, grid cells and
 * loading placeholders. Film facts come through FilmSources, which builds one pair of description
 * and rating readers per cache folder and reuses it. rememberFilmFacts, rememberCover and
 * rememberCovers read through those readers on the IO dispatcher inside Compose effects and hand
 * the results back as state. Poster is the single place where facts become a picture, and the fan,
 * rows and grid cells all draw through it.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.KinopoiskRatings
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.movies.WikiFacts
import com.zenmerex.app.core.movies.WikiSummaries
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.PillShape
import com.zenmerex.app.ui.WebImage
import com.zenmerex.app.ui.WholeWordsText
import com.zenmerex.app.ui.readableWidth
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A count of films in words: «1 фильм», «3 фильма», «12 фильмов». */
internal fun films(n: Int): String = "$n " + ruPlural(n, "фильм", "фильма", "фильмов")

/** The column the movie pages keep their rows in: centred, at most as wide as the shelves. */
internal fun Modifier.readable(): Modifier = readableWidth(980.dp)

/**
 * JvmName gives this top-level function its own JVM name. Without it, it would clash with the
 * readable extension, which compiles to the same static signature taking a Modifier.
 */
@JvmName("readableOf")
internal fun readable(modifier: Modifier): Modifier = modifier.readable()

/** The film's line under its title: year, up to two genres and the director, joined by « · ». */
internal fun line(film: FoundMovie): String = listOfNotNull(
    film.year?.toString(),
    film.genres?.split(", ")?.filter { it.isNotBlank() }?.take(2)?.joinToString(", ")?.ifEmpty { null },
    film.director,
).joinToString(" · ")

/** A stored watch day (`yyyy-MM-dd`) in words, or null when there is none or it doesn't parse. */
internal fun dayWords(day: String?): String? =
    day?.let { runCatching { LocalDate.parse(it) }.getOrNull() }?.let { PlanTime.dayWords(it) }

/**
 * The when has no else branch, so a new MovieStatus must be given an icon here, and likewise a
 * colour in statusHue.
 */
internal fun statusIcon(status: MovieStatus): ImageVector = when (status) {
    MovieStatus.Watched -> Icons.Outlined.Visibility
    MovieStatus.Want -> Icons.Outlined.BookmarkBorder
    MovieStatus.Rewatch -> Icons.Outlined.Replay
    MovieStatus.Unsure -> Icons.AutoMirrored.Outlined.HelpOutline
    MovieStatus.Skip -> Icons.Outlined.VisibilityOff
}

/**
 * StatusButtons uses this hue for the label of the highlighted answer.
 */
internal fun statusHue(status: MovieStatus): Hue = when (status) {
    MovieStatus.Watched -> Hue.Green
    MovieStatus.Want -> Hue.Blue
    MovieStatus.Rewatch -> Hue.Violet
    MovieStatus.Unsure -> Hue.Amber
    MovieStatus.Skip -> Hue.Grey
}

/**
 * Where a film's description, poster and Kinopoisk rating are read from, one pair per cache
 * folder. With `ZENMEREX_FILM_FACTS_URL` set, both ask that address instead, with the outside
 * address's host and path after it (a stand-in on this machine).
 */
private object FilmSources {
    /**
     * Keyed by cache folder, with null as a key of its own, so clients that share a folder share
     * readers. The map gains one entry per distinct folder and is never cleared.
     */
    private val made = HashMap<File?, Pair<WikiSummaries, KinopoiskRatings>>()

    /**
     * Synchronized on the map, so two threads asking for the same folder at once get the same pair
     * instead of building two.
     */
    fun of(client: HappierClient): Pair<WikiSummaries, KinopoiskRatings> = synchronized(made) {
        made.getOrPut(client.cacheDir) {
            // With no cache folder, both readers get null in place of their files.
            val dir = client.cacheDir?.let { File(it, "movies") }
            val wiki = dir?.let { File(it, "wiki.json") }
            val kp = dir?.let { File(it, "kinopoisk.json") }
            val base = System.getenv("ZENMEREX_FILM_FACTS_URL")?.takeIf { it.isNotBlank() }?.trimEnd('/')
            // Without the override, the readers are built with their cache files alone.
            if (base == null) WikiSummaries(wiki) to KinopoiskRatings(kp)
            else WikiSummaries(wiki, { Http.request("GET", "$base/" + it.substringAfter("://"), null) }) to
                KinopoiskRatings(kp, { Http.getBytes("$base/" + it.substringAfter("://")) })
        }
    }
}

/**
 * The film's description and poster, and its Kinopoisk rating when [fetchDetails] and the
 * catalog allows asking for it. Both are read off the main thread, the description first.
 */
@Composable
internal fun rememberFilmFacts(film: FoundMovie, client: HappierClient, fetchDetails: Boolean = true): FilmFacts {
    // Readers come from FilmSources, so every film shown for this client shares the same cache
    // files.
    val sources = remember(client) { FilmSources.of(client) }
    // asks follows the catalog's kinopoiskRating flow. When it changes, the effect below restarts
    // and can fetch the rating.
    val asks by remember(client) { client.movieCatalog.kinopoiskRating }.collectAsState()
    // Reset when the film changes. The third argument is true until the first read finishes.
    var facts by remember(film) { mutableStateOf(FilmFacts(null, null, true)) }
    // Restarts whenever the film, fetchDetails or asks changes, cancelling any read still in
    // progress.
    LaunchedEffect(film, fetchDetails, asks) {
        val wiki = withContext(Dispatchers.IO) { sources.first.get(film) }
        // For the same film, a restart keeps the rating already held while the description is
        // replaced. For a new film the rating is null, because facts was reset above.
        facts = FilmFacts(wiki, facts.kinopoisk, false)
        val id = film.kinopoiskId
        // The rating is requested only when the caller wants details, the catalog allows it and
        // the film has a Kinopoisk id. Otherwise facts keeps the rating it already had.
        if (fetchDetails && asks && id != null) {
            facts = FilmFacts(wiki, withContext(Dispatchers.IO) { sources.second.get(id) }, false)
        }
    }
    return facts
}

/** The poster facts of one film, null until they are read (or when there is no film or client). */
@Composable
internal fun rememberCover(film: FoundMovie?, client: HappierClient?): WikiFacts? {
    // A null client gives no sources, and the cover below then stays null.
    val sources = remember(client) { client?.let { FilmSources.of(it) } }
    // Reads again whenever the film or the sources change.
    val cover by produceState<WikiFacts?>(null, film, sources) {
        value = if (film == null || sources == null) null else withContext(Dispatchers.IO) { sources.first.get(film) }
    }
    return cover
}

/** Poster facts and titles of [items], described with [catalog]; the facts come in as they are read. */
@Composable
internal fun rememberCovers(items: List<MovieItem>, catalog: LoadedCatalog?, client: HappierClient): List<Pair<WikiFacts?, String>> {
    val sources = remember(client) { FilmSources.of(client) }
    // Each item is described against the catalog once per pair of items and catalog, so titles are
    // known before any poster is read.
    val found = remember(items, catalog) { items.map { MovieDeck.described(it, catalog) } }
    // Starts with every title and no facts, so names can show at once. The reads run one item
    // after another, and the whole list is published only after the last read finishes.
    val covers by produceState(found.map { null as WikiFacts? to it.title }, found) {
        value = found.map { f -> withContext(Dispatchers.IO) { sources.first.get(f) } to f.title }
    }
    return covers
}

/** A film's poster from its facts; a film icon in [tint] stands in while there is no picture. */
@Composable
internal fun Poster(
    facts: WikiFacts?,
    title: String,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
    iconSize: Dp = 24.dp,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // The surfaceVariant ground shows behind the fallback icon and under any transparent parts of
    // the picture.
    Box(modifier.clip(shape).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        // Image requests carry the User-Agent header of WikiSummaries. The trailing block supplies
        // the film icon shown in place of a picture.
        WebImage(facts?.imageUrl, title, Modifier.fillMaxSize(), headers = mapOf("User-Agent" to WikiSummaries.USER_AGENT)) {
            Icon(Icons.Outlined.Movie, null, Modifier.size(iconSize), tint = tint)
        }
    }
}

/**
 * Up to three posters fanned out: the middle one upright and [domeRise] above the box's foot, the
 * side ones tilted out by [edgeTilt] degrees and [edgeRise] lower than the middle one.
 */
@Composable
internal fun PosterFan(
    covers: List<Pair<WikiFacts?, String>>,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    domeRise: Dp,
    edgeTilt: Float,
    edgeRise: Dp,
    border: Color = MaterialTheme.colorScheme.surface,
    onColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    val shown = covers.take(3)
    // The box is wide enough for a poster plus one step on each side, and tall enough for the
    // middle poster's rise. Width 100 dp gives a 55 dp step and a box 210 dp wide.
    val step = width * 0.55f
    Box(modifier.size(width + step * 2, height + domeRise)) {
        // Side posters first, so the middle one lies on top of them.
        val order = shown.indices.sortedByDescending { kotlin.math.abs(it - (shown.size - 1) / 2f) }
        // For three covers the drawing order is 0, 2, 1, because sortedByDescending keeps indices
        // with equal distance in their original order.
        for (i in order) {
            // side is the signed distance from the middle: −1, 0 and 1 for three covers, but −0.5
            // and 0.5 for two. With two covers, both are therefore offset, lowered by edgeRise and
            // tilted by half of edgeTilt, and neither stands upright.
            val side = i - (shown.size - 1) / 2f
            val (facts, title) = shown[i]
            val shape = RoundedCornerShape(10.dp)
            // Aligned to the top, the upright middle poster ends domeRise above the box's foot.
            // The rotation is applied around each poster's own centre, and the fallback icon is
            // 30% of the poster's width.
            Poster(
                facts, title,
                Modifier.align(Alignment.TopCenter)
                    .offset(x = step * side, y = if (side == 0f) 0.dp else edgeRise)
                    .graphicsLayer { rotationZ = edgeTilt * side }
                    .size(width, height)
                    .border(1.5.dp, border, shape),
                shape, width * 0.3f, onColor,
            )
        }
    }
}

/** The answer buttons: the film's current answer [own] is highlighted; [busy] turns them off. */
@Composable
internal fun StatusButtons(
    own: MovieStatus?,
    onAction: (MovieStatus) -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
) {
    // «Ещё раз» is offered only for a film already seen; the other four match the swipes.
    val answers = listOfNotNull(MovieStatus.Skip, MovieStatus.Unsure, MovieStatus.Watched,
        MovieStatus.Rewatch.takeIf { own?.seen == true }, MovieStatus.Want)
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        // There are four buttons normally, and five when own is a seen status; each button takes
        // an equal share of the row.
        for (s in answers) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The button for the current answer stays enabled, so choosing the same answer
                // again still reaches onAction.
                CircleButton(statusIcon(s), s.title, { onAction(s) }, enabled = !busy, selected = s == own)
                // Each label is kept to one line with an ellipsis. The highlighted answer's label
                // takes its status hue.
                AppText(s.title, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = if (s == own) statusHue(s).color() else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The rating pills 1 to 10; the chosen [rating] is filled. */
@Composable
internal fun MarkPills(rating: Int?, onMark: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Ten pills of equal width. A null rating, or one outside 1..10, fills none of them, and
        // tapping the filled pill calls onMark with the same number again.
        for (n in 1..10) {
            val on = n == rating
            // clickable comes after clip, so its touch feedback stays within the pill's shape.
            Box(
                Modifier.weight(1f).height(36.dp).clip(PillShape)
                    .background(if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onMark(n) },
                contentAlignment = Alignment.Center,
            ) {
                AppText(n.toString(), fontWeight = if (on) FontWeight.Bold else null,
                    color = if (on) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

/** A film in a list: poster, title and [sub], with [trailing] at the end; [posterPath] overrides the cover's picture. */
@Composable
internal fun FilmRow(
    title: String,
    sub: String?,
    posterPath: String?,
    onClick: () -> Unit,
    cover: WikiFacts?,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A posterPath becomes facts holding only that picture and takes priority over cover. The
        // 40 × 58 dp poster matches the grey block in SkeletonRow.
        Poster(posterPath?.let { WikiFacts(null, it, null, null) } ?: cover, title, Modifier.size(40.dp, 58.dp),
            RoundedCornerShape(6.dp), 18.dp)
        // The weight lets the text take the remaining width, so trailing always sits at the row's
        // end.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            AppText(title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            sub?.let {
                AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // With no trailing content, the row ends with the text column.
        trailing?.invoke()
    }
}

/** A grey stand-in for a [FilmRow] while the list loads. */
@Composable
internal fun SkeletonRow() {
    val grey = MaterialTheme.colorScheme.surfaceVariant
    // The sizes and paddings match FilmRow: a 40 × 58 dp block and a 12 dp gap, so the list keeps
    // its layout when real rows replace these.
    Row(Modifier.readable().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp, 58.dp).clip(RoundedCornerShape(6.dp)).background(grey))
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.fillMaxWidth(0.6f).height(14.dp).clip(PillShape).background(grey))
            Box(Modifier.fillMaxWidth(0.4f).height(10.dp).clip(PillShape).background(grey))
        }
    }
}

/** A grey stand-in for a deck card while the catalog loads. */
@Composable
internal fun SkeletonCard() {
    val grey = MaterialTheme.colorScheme.surfaceVariant
    Column(Modifier.fillMaxSize()) {
        // The grey block takes whatever height is left after the two text bars below.
        Box(Modifier.weight(1f).fillMaxWidth().background(grey))
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.fillMaxWidth(0.7f).height(20.dp).clip(PillShape).background(grey))
            Box(Modifier.fillMaxWidth(0.45f).height(14.dp).clip(PillShape).background(grey))
        }
    }
}

/** Space on each side of a poster's name; the shelf's columns are measured with it. */
internal val POSTER_NAME_PAD = 4.dp

/** The style of a poster's name; the shelf's columns are measured with it. */
@Composable
internal fun posterNameStyle(): TextStyle = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)

/** A poster in the shelf grid, with its name under it and the user's [rating] on it. */
@Composable
internal fun PosterCell(title: String, covers: WikiFacts?, rating: Int?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clip comes before clickable, so the touch feedback stays inside the rounded cell.
    Column(modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)) {
        // The 2:3 box takes its height from the cell's width, so every poster in the grid has the
        // same shape.
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
            Poster(covers, title, Modifier.fillMaxSize(), RoundedCornerShape(12.dp), 28.dp)
            // The rating pill appears only when there is a rating, drawn over the poster's
            // top-right corner.
            rating?.let {
                AppText(
                    "★ $it",
                    Modifier.align(Alignment.TopEnd).padding(6.dp).clip(PillShape)
                        .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color.White, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // A fixed 4 dp gap separates the poster from its name.
        Spacer(Modifier.width(0.dp).height(4.dp))
        // The name uses posterNameStyle with centred text and POSTER_NAME_PAD on each side, and is
        // cut with an ellipsis after three lines.
        WholeWordsText(title, posterNameStyle().copy(textAlign = TextAlign.Center), modifier = Modifier.fillMaxWidth()
            .padding(horizontal = POSTER_NAME_PAD), maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}
