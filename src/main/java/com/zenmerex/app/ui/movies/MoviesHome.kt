/*
 * Builds the movies home screen: a scrollable column, capped at 980dp wide, holding an optional
 * notice, a large "Подбор" banner, four shelf tiles, an add action and hints. MoviesHome splits
 * `all` into per-shelf ordered lists once in `byShelf`. It then passes slices of those lists to
 * PickHero and ShelfTile, and each of them draws a PosterFan from covers resolved through
 * rememberCovers with the shared catalog and client. The width class of the content area picks the
 * layout: at Medium or wider the four tiles share one row, and below that they form two rows of
 * two. Every user action is forwarded unchanged to the caller's callbacks.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.core.movies.WikiFacts
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.GroupHeading
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.LocalBarInsets
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.PillRow
import com.zenmerex.app.ui.WindowWidth
import com.zenmerex.app.ui.tileGlyph

/**
 * The order here sets the tile order and the narrow pairing (Want with Watched, Rewatch with
 * Unsure). It also supplies the only keys present in byShelf.
 */
internal val LISTS = listOf(
    MovieShelf.Want,
    MovieShelf.Watched,
    MovieShelf.Rewatch,
    MovieShelf.Unsure,
)

/** Короткое имя полки для подписей ячеек. */
internal val MovieShelf.short: String get() = status.title

/**
 * Вход в Фильмы: крупная ячейка «Подбор», под ней четыре ячейки полок,
 * у каждой свой веер обложек.
 *
 * [onPick] открывает подбор, [onShelf] — список по полке, [onFind] —
 * добавление в просмотренные, [onSearch] — поиск фильма.
 * [notice]/[onNoticeRead] — одноразовое уведомление и его закрытие.
 */
@Composable
internal fun MoviesHome(
    client: HappierClient,
    catalog: LoadedCatalog?,
    all: List<MovieItem>,
    loaded: Boolean,
    waiting: Int,
    notice: String?,
    onNoticeRead: () -> Unit,
    onBack: (() -> Unit)?,
    onPick: () -> Unit,
    onShelf: (MovieShelf) -> Unit,
    onFind: () -> Unit,
    onSearch: () -> Unit,
) {
    // Each shelf in LISTS gets the movies that `sh.has` accepts, ordered by MovieSort.Watched. The
    // map is rebuilt only when `all` stops being equal to the previous key, and both the banner
    // fan and the tiles read it.
    val byShelf = remember(all) {
        LISTS.associateWith { sh -> sh.order(all.filter { sh.has(it) }, MovieSort.Watched) }
    }
    // Counts appear once loading has finished or any movie is present. When loaded is false and
    // the list is empty, the tiles show no number rather than a misleading "0".
    val known = loaded || all.isNotEmpty()
    // The same state drives verticalScroll and VerticalScrollbarFor, so the scrollbar tracks the
    // column's position.
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        PageBar("Фильмы", onBack) {
            CircleButton(
                Icons.Outlined.Search,
                "Найти фильм",
                onSearch,
            )
        }
        // weight(1f) gives the scroll area all the height left under PageBar. The Box lets the
        // scrollbar overlay the right edge instead of taking width from the content.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
                // The bottom padding adds the inset from LocalBarInsets to 24dp, and
                // navigationBarsPadding is applied as well, so the last hint can scroll clear of
                // both bars.
                val barInsets = LocalBarInsets.current
                BoxWithConstraints(
                    Modifier.align(Alignment.CenterHorizontally)
                        .widthIn(max = 980.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 24.dp + barInsets.bottom)
                        .navigationBarsPadding(),
                ) {
                    // maxWidth is measured inside the 16dp side padding, so on a large window it
                    // is at most 980 - 32 = 948dp. The width class is therefore taken from the
                    // content width, not the window width.
                    val wide = WindowWidth.of(maxWidth) >= WindowWidth.Medium
                    Column {
                        // The notice is drawn only while `notice` is non-null, and its button
                        // calls onNoticeRead.
                        notice?.let {
                            Notice(it, action = "Понятно", onDismiss = onNoticeRead)
                        }

                        // Веер «Подбора» — первые три фильма из «Хочу» и «Просмотренных».
                        val fan = remember(byShelf) {
                            ((byShelf[MovieShelf.Want].orEmpty()) +
                                (byShelf[MovieShelf.Watched].orEmpty())).take(3)
                        }
                        // Want comes before Watched. With one Want movie and five Watched movies,
                        // the fan gets that one movie plus the first two watched ones. With both
                        // shelves empty, `fan` is empty and PickHero substitutes placeholders.
                        PickHero(
                            covers = rememberCovers(fan, catalog, client),
                            wide = wide,
                            onPick = onPick,
                        )

                        GroupHeading("Мои списки", Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 8.dp))
                        // Четыре ячейки полок. Широко — одной строкой, узко — парами.
                        // В каждой свой веер обложек своей полки.
                        val tiles: @Composable (MovieShelf, Modifier) -> Unit = { shelf, m ->
                            ShelfTile(shelf, byShelf[shelf].orEmpty(), known, catalog, client,
                                m, onClick = { onShelf(shelf) })
                        }
                        // In the wide layout, all four tiles split one row equally through
                        // weight(1f). In the narrow layout, chunked(2) turns the four shelves into
                        // two rows of two, and each tile takes half its row.
                        if (wide) {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                LISTS.forEach { tiles(it, Modifier.weight(1f)) }
                            }
                        } else {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                LISTS.chunked(2).forEach { row ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                        row.forEach { tiles(it, Modifier.weight(1f)) }
                                    }
                                }
                            }
                        }

                        Group {
                            // This row is the only route to onFind on this screen.
                            ActionRow(
                                "Добавить в просмотренные",
                                Icons.Outlined.Add,
                                onClick = onFind,
                            )
                        }
                        Hint(
                            "Не знаете, что посмотреть сегодня? Спросите ассистента — он знает ваши оценки и подберёт фильм. Оценки с другого сайта тоже можно отдать ассистенту: пришлите ему файл или список — он перенесёт их сюда.",
                            modifier = Modifier.padding(top = 12.dp),
                        )
                        // The count of pending changes appears only when it is positive, so zero
                        // or negative values show nothing.
                        if (waiting > 0) {
                            Hint("Изменений ждут связи: $waiting — уйдут сами")
                        }
                    }
                }
            }
            // The scrollbar sits at the Box's end edge, over the scrolling column, and spans its
            // full height.
            VerticalScrollbarFor(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/**
 * Баннер «Подбор»: веер обложек у правого края, заголовок и кнопка «Листать».
 */
@Composable
private fun PickHero(
    covers: List<Pair<WikiFacts?, String>>,
    wide: Boolean,
    onPick: () -> Unit,
) {
    // The gradient darkens the accent toward black at 18%, 55% and 82%. The 55% shade is reused as
    // the button's text colour so the label matches the middle of the gradient.
    val accent = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(30.dp)
    // The narrow banner is taller (236dp against 190dp). This likely leaves room for its larger
    // poster fan (92dp against 84dp wide).
    val heroHeight = if (wide) 190.dp else 236.dp
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .heightIn(min = heroHeight)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        lerp(accent, Color.Black, 0.18f),
                        lerp(accent, Color.Black, 0.55f),
                        lerp(accent, Color.Black, 0.82f),
                    ),
                ),
            )
            .clickable(onClickLabel = "Открыть подбор", role = Role.Button, onClick = onPick),
    ) {
        // Веер — отдельной декорацией у правого края баннера.
        val poster = if (wide) 84.dp else 92.dp
        // Без обложек — три заглушки с подписью.
        val heroCovers: List<Pair<WikiFacts?, String>> = if (covers.isEmpty()) {
            // Each placeholder has null facts and the label "Подбор", so the banner fan keeps
            // three slots even when no movie is available.
            listOf(null to "Подбор", null to "Подбор", null to "Подбор")
        } else {
            covers
        }
        // Height is 1.48 × width, so a 92dp poster is about 136dp tall and an 84dp poster about
        // 124dp. domeRise is half the width: 46dp or 42dp.
        PosterFan(
            covers = heroCovers,
            width = poster,
            height = poster * 1.48f,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 22.dp, end = 4.dp),
            domeRise = poster * 0.50f,
            edgeTilt = 9f,
            edgeRise = 28.dp,
            border = lerp(accent, Color.White, 0.22f).copy(alpha = 0.55f),
            onColor = Color.White.copy(alpha = 0.80f),
        )
        // The column repeats the banner's minimum height so that SpaceBetween pushes the "Листать"
        // row to the bottom, over the gradient, while the fan sits in the top right corner.
        Column(
            Modifier.fillMaxWidth()
                .heightIn(min = heroHeight).padding(20.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // The title is capped at 200dp, which leaves the right side of the banner to the fan.
            Column(Modifier.widthIn(max = 200.dp)) {
                AppText(
                    "Подбор",
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium.copy(
                        fontSize = 34.sp,
                        lineHeight = 38.sp,
                        letterSpacing = (-0.6).sp,
                    ),
                    fontWeight = FontWeight.Bold,
                )
            }
            // The pill calls the same onPick as a click on the banner itself, so both open the
            // pick screen.
            PillRow(modifier = Modifier.padding(top = 16.dp)) {
                PillButton(
                    "Листать",
                    onClick = onPick,
                    kind = ButtonKind.Secondary,
                    size = ButtonSize.Regular,
                    icon = Icons.Outlined.Style,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = lerp(accent, Color.Black, 0.55f),
                    ),
                )
            }
        }
    }
}

/**
 * Ячейка полки: веер обложек, число фильмов (когда список известен),
 * иконка и подпись полки.
 */
@Composable
private fun ShelfTile(
    shelf: MovieShelf,
    items: List<MovieItem>,
    known: Boolean,
    catalog: LoadedCatalog?,
    client: HappierClient,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The shelf's status hue is used only to derive the icon tint through tileGlyph.
    val hue = statusHue(shelf.status).color()
    CardSurface(
        modifier = modifier.semantics {
            // Screen readers hear the shelf name plus the formatted count, for example the short
            // name followed by films(12), but only once `known` is true. Before that they hear the
            // bare name.
            contentDescription = shelf.short + if (known) ": ${films(items.size)}" else ""
        },
        onClick = onClick,
    ) {
        Column(
            Modifier.heightIn(min = 140.dp)
                .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // Веер — в weight-боксе, рядом с числом.
                Box(Modifier.weight(1f)) {
                    // The fan shows the first three movies of the shelf's list in the same
                    // MovieSort.Watched order that byShelf uses.
                    PosterFan(
                        covers = rememberCovers(items.take(3), catalog, client),
                        width = 44.dp,
                        height = 64.dp,
                        domeRise = 20.dp,
                        edgeTilt = 7f,
                        edgeRise = 18.dp,
                    )
                }
                // The number is hidden under the same condition as in the content description, so
                // sighted users and screen readers get the same information.
                if (known) {
                    AppText(
                        items.size.toString(),
                        modifier = Modifier.padding(start = 6.dp, top = 24.dp),
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.headlineMedium
                            .copy(fontSize = 26.sp, lineHeight = 30.sp),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Inside the column's 140dp minimum height, this weighted spacer pushes the icon and
            // label row to the bottom of the tile. Its 10dp minimum keeps a gap between the fan
            // and the label.
            Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    statusIcon(shelf.status),
                    null,
                    Modifier.size(18.dp),
                    tint = tileGlyph(hue),
                )
                // This fixed gap separates the tinted icon from the shelf name, and the name is
                // cut with an ellipsis when the tile is narrow.
                Spacer(Modifier.width(6.dp))
                AppText(
                    shelf.short,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.5.sp),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
