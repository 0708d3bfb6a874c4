/*
 * Builds the grid of mini-app tiles and coming-soon tiles that both the Apps tab and the apps menu
 * show, plus the sheet that describes an app not built yet. The two static lists feed AppTiles.
 * Each MiniApps entry becomes a tappable tile that shows its space's mark and calls onOpen with
 * that space. Each SoonApps entry becomes a muted tile that only reports itself to onSoon. Each
 * screen keeps its own remembered soon state: a tap sets it, SoonSheet is shown while it is
 * non-null, and closing the sheet clears it, while appsMark folds the mini-apps' marks into one
 * mark for the Apps entry.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DirectionsWalk
import androidx.compose.material.icons.automirrored.rounded.EventNote
import androidx.compose.material.icons.automirrored.rounded.StickyNote2
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.CircleButton
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.app.ui.WindowWidth
import com.zenmerex.app.ui.UnderBars
import com.zenmerex.app.ui.barsPadding
import com.zenmerex.app.ui.pageBackground
import com.zenmerex.app.ui.tapClickable
import com.zenmerex.app.ui.largeTitleStyle
import com.zenmerex.app.ui.shell.MarkBadge
import com.zenmerex.app.ui.shell.Space
import com.zenmerex.app.ui.shell.SpaceMark
import com.zenmerex.app.ui.theme.LocalAppTokens

/**
 * Dims only the icon box of a coming-soon tile; the tile's title is muted separately with its own
 * 0.55 alpha on the text colour.
 */
private const val SOON_ALPHA = 0.42f

/**
 * List order is grid order, and each title doubles as the lazy-grid key, so titles here must be
 * unique. The space links a tile to its entry in marks and to onOpen, and appsMark sums over this
 * list only. Each colour pair is drawn as a linear gradient from first to second.
 */
val MiniApps = listOf(
    MiniApp("Планы", Icons.AutoMirrored.Rounded.EventNote, Color(0xFF5AA2FF) to Color(0xFF2F6BF0), Space.Plans),
    MiniApp("Заметки", Icons.AutoMirrored.Rounded.StickyNote2, Color(0xFFFFD25E) to Color(0xFFF2A007), Space.Notes),
    MiniApp("Память", Icons.Rounded.Psychology, Color(0xFFFF9CC8) to Color(0xFFE0478C), Space.Memory),
    MiniApp("Коннекторы", Icons.Rounded.Hub, Color(0xFFA493FF) to Color(0xFF6A55F0), Space.Connectors),
    MiniApp("Фильмы", Icons.Rounded.Movie, Color(0xFF6FD3FF) to Color(0xFF1E9BE0), Space.Movies),
    MiniApp("Игры", Icons.Rounded.SportsEsports, Color(0xFF9B87F5) to Color(0xFF5B3FD6), Space.Games),
)

/**
 * These entries carry no space, so they take no marks and open nothing; their text is the body of
 * SoonSheet. Titles must be unique within this list, since they become grid keys after the "soon-"
 * prefix.
 */
val SoonApps = listOf(
    SoonApp(
        title = "Финансы", icon = Icons.Rounded.AccountBalanceWallet, colors = Color(0xFF5EDB97) to Color(0xFF1FA463),
        text = "Траты и подписки в одном месте. Сфотографируйте чек, и ассистент сам внесёт покупку.",
    ),
    SoonApp(
        title = "Питание", icon = Icons.Rounded.Restaurant, colors = Color(0xFFFFB766) to Color(0xFFF2781E),
        text = "Цель по калориям и дневник еды. Сфотографируйте тарелку, и ассистент оценит калории.",
    ),
    SoonApp(
        title = "Гардероб", icon = Icons.Rounded.Checkroom, colors = Color(0xFFEE93FF) to Color(0xFFB04AE0),
        text = "Сфотографируйте свои вещи, и ассистент соберёт из них образы в разных стилях.",
    ),
    SoonApp(
        title = "Привычки", icon = Icons.Rounded.TaskAlt, colors = Color(0xFF55DCD3) to Color(0xFF13A39E),
        text = "Отмечайте привычки каждый день, а ассистент напомнит и поддержит.",
    ),
    SoonApp(
        title = "Здоровье", icon = Icons.Rounded.Favorite, colors = Color(0xFFFF8A9B) to Color(0xFFE8344E),
        text = "Сон, шаги и активность из Health Connect и Apple Health. Ассистент заметит, если вы недосыпаете, и подскажет, что поправить.",
    ),
    SoonApp(
        title = "Шагомер", icon = Icons.AutoMirrored.Rounded.DirectionsWalk, colors = Color(0xFFB4E05A) to Color(0xFF6DAE1E),
        text = "Шаги за день и неделю прямо с датчика телефона. Ассистент подбодрит, если сегодня мало ходили.",
    ),
    SoonApp(
        title = "Книги", icon = Icons.Rounded.AutoStories, colors = Color(0xFFE0A87A) to Color(0xFFB0703F),
        text = "Своя полка: что прочитано и что хочется прочитать. Ассистент найдёт нужное место в книге и прочитает сказку вслух своим голосом.",
    ),
    SoonApp(
        title = "Умный дом", icon = Icons.Rounded.Home, colors = Color(0xFFFFD86B) to Color(0xFFF0A500),
        text = "Пылесос, шторы, телевизор и розетки в одном месте. Скажите ассистенту „сделай уютно“, и дом подстроится.",
    ),
)

/** Mark for the Apps tile: the summed counts of the mini-apps' spaces, and a dot if any of them has one. */
fun appsMark(marks: Map<Space, SpaceMark>): SpaceMark = SpaceMark(
    count = MiniApps.mapNotNull { marks[it.space] }.sumOf { it.count },
    dot = MiniApps.any { marks[it.space]?.dot == true },
)

/** The "Apps" tab: mini-apps laid out in a grid, with an optional settings button in the header. */
@Composable
fun AppsScreen(
    marks: Map<Space, SpaceMark>,
    onOpen: (Space) -> Unit,
    modifier: Modifier = Modifier,
    onSettings: (() -> Unit)? = null,
    settingsMark: SpaceMark = SpaceMark.none,
) {
    // Holds the coming-soon app whose sheet is showing; null means no sheet. It is remembered per
    // composition, so it resets when the screen leaves composition.
    var soon by remember { mutableStateOf<SoonApp?>(null) }
    // pageBackground sits before statusBarsPadding in the chain, so it sees the full size before
    // the inset is taken out.
    UnderBars(
        modifier = modifier
            .fillMaxSize()
            .then(Modifier.pageBackground())
            .statusBarsPadding(),
        top = {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take all spare width, which pushes the settings button
                // to the row's end.
                AppText(
                    "Приложения",
                    Modifier.weight(1f).padding(top = 8.dp, bottom = 8.dp),
                    style = largeTitleStyle(),
                )

                // The settings button exists only when a callback is passed.
                if (onSettings != null) {
                    // The wrapping Box gives the badge a corner of the button to align to.
                    Box {
                        // The icon gets no description of its own; the label comes from semantics
                        // so it can carry the mark. softDot is set only when there is a dot and no
                        // count, so the soft dot and the number badge never show together.
                        CircleButton(
                            Icons.Outlined.Settings, null, onSettings,
                            Modifier.semantics {
                                // The count wins over the dot: count 3 gives "Настройки: 3", count
                                // 0 with a dot gives "Настройки: есть новое", and neither gives
                                // the bare word.
                                contentDescription = "Настройки" + when {
                                    settingsMark.count > 0 -> ": ${settingsMark.count}"
                                    settingsMark.dot -> ": есть новое"
                                    else -> ""
                                }
                            },
                            softDot = settingsMark.dot && settingsMark.count == 0,
                        )
                        // A number badge is shown only for a positive count; the dot-only case is
                        // covered by softDot above. The offset moves it 4dp right and 4dp up, past
                        // the button's corner.
                        if (settingsMark.count > 0) {
                            MarkBadge(settingsMark, Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-4).dp))
                        }
                    }
                }
            }
        },
    ) {
        // maxWidth from this box picks the tile size, which GridCells.Adaptive uses as the minimum
        // cell width. For example, 400dp of width fits floor(400/88) = 4 columns at 88dp, but only
        // floor(400/108) = 3 at 108dp.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Nothing is lit here: open = null.
            AppTiles(
                marks = marks, open = null, onOpen = onOpen, onSoon = { soon = it },
                // 88 → 108 from the medium window width up.
                tile = if (WindowWidth.of(maxWidth) >= WindowWidth.Medium) 108.dp else 88.dp,
            )
        }
    }

    // The sheet sits outside UnderBars. Its close callback sets soon back to null, which removes
    // it on the next recomposition.
    soon?.let { SoonSheet(it) { soon = null } }
}

/** A grid of the mini-apps and the coming-soon ones, shared by AppsScreen and AppsMenu. */
@Composable
private fun AppTiles(
    marks: Map<Space, SpaceMark>,
    open: Space?,
    onOpen: (Space) -> Unit,
    onSoon: (SoonApp) -> Unit,
    tile: Dp,
    modifier: Modifier = Modifier,
) {
    // The column count comes from the grid width divided by tile and rounded down, and the columns
    // share the width evenly. Rows are 10dp apart, with no extra gap between columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(tile),
        modifier = modifier.fillMaxWidth(),
        contentPadding = barsPadding(horizontal = 4.dp, top = 8.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A space missing from marks gets SpaceMark.none. A tile is lit only when its space equals
        // open, and the title key keeps each tile's identity stable across recompositions.
        items(MiniApps, key = { it.title }) { app ->
            AppTile(
                app = app,
                mark = marks[app.space] ?: SpaceMark.none,
                lit = app.space == open,
                onClick = { onOpen(app.space) },
            )
        }
        // Keys must be unique across the whole grid, and the prefix keeps these apart from the
        // mini-app title keys.
        items(SoonApps, key = { "soon-" + it.title }) { app ->
            // Coming soon is not a mini-app: the tap shows a sheet with what it will be.
            SoonTile(app = app, onClick = { onSoon(app) })
        }
    }
}

/** A tile for an app that is not built yet: the icon and the name are muted. */
@Composable
private fun SoonTile(app: SoonApp, onClick: () -> Unit) {
    // Mirrors AppTile's sizes (58dp icon box, 17dp corners, 8dp gap, 15sp title) so the muted
    // tiles line up with real ones, but it has no lit background, badge or selected state. The
    // merged semantics read the tile as one node: its title followed by ": скоро".
    Column(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .tapClickable(onClick = onClick)
            .padding(vertical = 6.dp)
            .semantics(mergeDescendants = true) { contentDescription = "${app.title}: скоро" },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // alpha comes before clip and background, so the gradient and the white icon are dimmed
        // together as one layer.
        Box(
            Modifier
                .size(58.dp)
                .alpha(SOON_ALPHA)
                .clip(RoundedCornerShape(17.dp))
                .background(Brush.linearGradient(listOf(app.colors.first, app.colors.second))),
            contentAlignment = Alignment.Center,
        ) {
            // No description here, since the merged Column label already names the tile.
            Icon(app.icon, null, Modifier.size(32.dp), tint = Color.White)
        }
        Spacer(Modifier.height(8.dp))
        // The muted title keeps one line and ends in an ellipsis if it is too wide for the cell.
        AppText(
            app.title,
            Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            align = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 15.sp,
                lineHeight = 20.sp,
            ),
        )
    }
}

/** What the app will be. No date is shown, just the fact that it is coming. */
@Composable
fun SoonSheet(app: SoonApp, onClose: () -> Unit) {
    // The sheet's own dismissal and the button below both end in the same onClose, so the caller
    // clears its state either way.
    AdaptiveSheet(onClose) {
        Column(
            Modifier.fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 8.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A larger copy of the tile's icon box, with the same gradient but undimmed.
            Box(
                Modifier
                    .size(84.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Brush.linearGradient(listOf(app.colors.first, app.colors.second))),
                contentAlignment = Alignment.Center,
            ) { Icon(app.icon, null, Modifier.size(46.dp), tint = Color.White) }

            Spacer(Modifier.height(16.dp))
            AppText(
                app.title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                align = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // The body has no line limit, so long descriptions wrap in full.
            AppText(
                app.text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                align = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(28.dp))

            // Uses the accent from LocalAppTokens when one is provided, and the theme's primary
            // colour when the local holds null.
            AppText(
                "Будет скоро",
                color = LocalAppTokens.current?.accent ?: MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                align = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))

            // The button only forwards to onClose; hiding the sheet is left to the caller's state.
            FilledTonalButton(
                onClose,
                Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
            ) { AppText("Закрыть") }
        }
    }
}

/**
 * Tile for a mini-app: a gradient icon with its mark badge over the title, with a tinted
 * background while lit, and taps forwarded to onClick.
 */
@Composable
private fun AppTile(app: MiniApp, mark: SpaceMark, lit: Boolean = false, onClick: () -> Unit) {
    // A lit tile marks the space that is open.
    val bg = if (lit) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
    // clip comes before background and tapClickable, so both the lit tint and the press feedback
    // keep the rounded shape. padding comes after tapClickable, so the padded area is tappable
    // too.
    Column(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .tapClickable(onClick = onClick)
            .padding(vertical = 6.dp)
            .semantics(mergeDescendants = true) {
                // Lets accessibility services report the tile of the open space as selected.
                selected = lit
                // Same label scheme as the settings button: a positive count is spoken as a
                // number, else a dot adds ": есть новое", else just the title.
                contentDescription = app.title + when {
                    mark.count > 0 -> ": ${mark.count}"
                    mark.dot -> ": есть новое"
                    else -> ""
                }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer Box lets the badge overlap the icon box instead of taking its own room.
        Box {
            Box(
                Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(Brush.linearGradient(listOf(app.colors.first, app.colors.second))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(app.icon, null, Modifier.size(32.dp), tint = Color.White)
            }
            // The badge sits on the icon's top-end corner, pushed slightly outside.
            MarkBadge(mark, Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-5).dp))
        }
        Spacer(Modifier.height(8.dp))
        // Full onSurface colour, unlike the 0.55-alpha title of a coming-soon tile.
        AppText(
            app.title,
            Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurface,
            align = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 15.sp,
                lineHeight = 20.sp,
            ),
        )
    }
}

/** The apps menu: a title over the same tiles as AppsScreen, with the open space lit. */
@Composable
fun AppsMenu(
    open: Space,
    marks: Map<Space, SpaceMark>,
    onOpen: (Space) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The menu keeps its own sheet state, separate from AppsScreen's.
    var soon by remember { mutableStateOf<SoonApp?>(null) }
    Column(
        modifier.fillMaxSize().statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading comes from Space.Apps.label, while AppsScreen uses a fixed string.
        AppText(
            Space.Apps.label,
            Modifier.padding(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )

        // The tile size here is fixed at 88dp whatever the width, and open is passed so that
        // space's tile is lit.
        AppTiles(
            marks = marks, open = open, onOpen = onOpen, onSoon = { soon = it },
            tile = 88.dp,
        )
    }

    // Same sheet pattern as AppsScreen: shown while soon is set, and cleared by its close
    // callback.
    soon?.let { SoonSheet(it) { soon = null } }
}
