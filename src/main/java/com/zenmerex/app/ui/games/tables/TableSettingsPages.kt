/*
 * Builds two Compose settings pages for the table games: one where the player edits their side set
 * of up to ten card kinds, and one where they pick the table style, board look, piece sets, cloth
 * and deck. Each page reads the account settings from HappierClient as observed state and parses
 * them with GameSettings. It keeps its own local MutableState (the working set, a failed flag, the
 * selected tab) and passes these holders down through the body composables. Changes leave through
 * coroutines started in the page's scope: the side set goes through saveSideDeck, and look choices
 * go through client.chooseLook or updateAccountSettings. Any failure only raises the failed flag,
 * which shows a Notice until the player dismisses it. Previews draw the room with LookRoom and
 * drawRoom, cards with TableCard, and boards with FramedBoard under LocalBoardDress.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.UnderBars
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.luminance
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.ui.games.BoardLook
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.graphicsLayer
import com.zenmerex.app.ui.games.GamePiece
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.grants.GrantBook
import com.zenmerex.app.ui.PageBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.tapClickable
import androidx.compose.material.icons.outlined.Info
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.outlined.RestartAlt
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import androidx.compose.runtime.CompositionLocalProvider
import com.zenmerex.app.ui.PictureTile
import com.zenmerex.app.ui.SettingsPageColumn
import com.zenmerex.app.ui.games.BoardDress
import com.zenmerex.app.ui.games.BoardPictures
import com.zenmerex.app.ui.games.FramedBoard
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import com.zenmerex.app.ui.fieldColor
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.SegmentedControl
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.games.LocalBoardDress
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Набор боковой колоды: 18 значков. */
val SIDE_KINDS = listOf('+', '-', '±').flatMap { sign -> (1..6).map { "$sign$it" } }

/** Отсортировано по порядку в `SIDE_KINDS`. */
fun sortedSet(cards: List<String>): List<String> = cards.sortedBy { SIDE_KINDS.indexOf(it) }

/** Надетая колода, если это колода; иначе — классическая. */
fun myDeckOf(prefs: GameSettings): Cosmetic =
    CosmeticCatalog.of(prefs.look?.cards)?.takeIf { it.kind == CosmeticKind.Deck } ?: CosmeticCatalog.CLASSIC_DECK

/** «Набор на столе»: выбор значков боковой колоды. */
@Composable
fun SideSetPage(client: HappierClient, onBack: () -> Unit) {
    // Observing the account settings recomposes the page whenever they change, and prefs is
    // re-parsed on every pass.
    val settings by client.accountSettings.collectAsState()
    val prefs = GameSettings.of(settings)
    // The working list is remembered only once, from the saved side deck or the default deck,
    // sorted by SIDE_KINDS order. Later settings updates do not overwrite the player's unsaved
    // edits. For example, a saved ["-2", "+1"] becomes ["+1", "-2"], because "+1" has index 0 and
    // "-2" has index 7; a kind missing from SIDE_KINDS gets index -1 and sorts first.
    val set = remember { mutableStateOf(sortedSet(prefs.sideDeck ?: TableCards.DEFAULT_SIDE_DECK)) }
    // Raised when a save fails and cleared only when the Notice is dismissed.
    val failed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Falls back to the classic deck when the worn cards id is missing or is not a Deck cosmetic,
    // and the card art is looked up by that deck's id.
    val deck = myDeckOf(prefs)
    val art = DeckArt.of(deck.id)

    UnderBars(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        top = { sideSetTopBar(onBack) },
    ) {
        sideSetPageBody(deck, failed, set, art, scope, client, onBack)
    }
}

/**
 * Parses the number after the leading sign character, using 0 when it is not numeric. The result
 * depends on the sign: "-1" gives "ход вперёд", "-3" gives "мин. 3", "+4" gives "+4", and "±2"
 * gives "−2…+2".
 */
private fun sideMeaning(kind: String): String {
    val n = kind.drop(1).toIntOrNull() ?: 0
    return when (kind[0]) { '-' -> if (n == 1) "ход вперёд" else "мин. $n" '+' -> "+$n" else -> "−$n…+$n" }
}

// ───────── Вспомогательное ─────────
private fun copiesWord(n: Int) = when (n) { 2 -> "двух" else -> "$n" }
/**
 * The optional note sits after the title on the same bottom-aligned baseline in a dimmer colour; a
 * null note leaves only the title.
 */
@Composable private fun SectionHead(title: String, note: String?) {
    Row(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom) {
        AppText(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall)
        if (note != null) AppText(note, Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows the text in the theme's error colour, inset 12.dp on each side.
 */
@Composable private fun Warn(text: String) {
    Column(Modifier.padding(horizontal = 12.dp)) {
        AppText(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/** Settings page for the look of tables, boards and pieces. A non-board [kind] opens on the look tab. */
@Composable
fun TableLookPage(client: HappierClient, onBack: () -> Unit, kind: TableRules.Kind? = null) {
    val settings by client.accountSettings.collectAsState()
    // Owned grants may be null, which is why they are read with orEmpty below.
    val own by client.grants.own.collectAsState()
    val tables by client.allTables.collectAsState()
    // Null when no user is loaded; honestWinBy then receives null.
    val me = client.me.collectAsState().value?.id
    val prefs = GameSettings.of(settings)
    val scope = rememberCoroutineScope()
    val failed = remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time the page enters composition. It refreshes grants
    // except in preview mode, and runCatching discards any failure.
    LaunchedEffect(Unit) { if (!client.isPreview) runCatching { client.refreshGrants() } }
    // Collects the item ids of every owned grant. In preview mode it also adds the worn cards,
    // draughts and chess ids, so those items count as owned. This set later unlocks exclusive
    // tiles and filters which cloths and decks can be chosen.
    val ownedIds = (own.orEmpty().map { it.item } + if (client.isPreview) {
        prefs.look?.let { listOfNotNull(it.cards, it.draughts, it.chess) }.orEmpty()
    } else emptyList()).toSet()
    // Felt.of can return null for an unknown or absent cloth; that case is replaced with
    // Felt.Green when the body is built.
    val table = TableStyle.of(prefs.tableStyle)
    val cloth = Felt.of(prefs.look?.cloth)
    val deck: Cosmetic = myDeckOf(prefs)
    // Treats the theme as dark when the background's relative luminance is below one half; the
    // room drawing receives this flag.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val bb = BoardLook.of(prefs.board)
    // Keeps only the part of the cosmetic id after the colon, such as "gold" from "draughts:gold".
    // The value is "classic" when nothing is worn or the id is not in the catalog.
    val draughtsTheme = com.zenmerex.app.core.grants.CosmeticCatalog.of(prefs.look?.draughts)
        ?.id?.substringAfter(':') ?: "classic"
    val chessTheme = com.zenmerex.app.core.grants.CosmeticCatalog.of(prefs.look?.chess)
        ?.id?.substringAfter(':') ?: "classic"
    // How many draughts tables were honestly won by me.
    val draughtsWins = remember(tables, me) {
        // Recomputed only when the tables map or the user id changes. Only tables of kind Draughts
        // are counted.
        tables.values.count { it.kind == TableRules.Kind.Draughts && it.honestWinBy(me) }
    }
    // Tab 0 shows boards and tab 1 shows cards. A kind that is not a board game opens on tab 1;
    // the value is remembered without a key, so a later change of kind does not switch the tab.
    val lookTab = remember { mutableStateOf(if (kind != null && !kind.board) 1 else 0) }
    UnderBars(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        top = { tableLookBar(onBack) },
    ) {
        // Felt.Green stands in when no cloth resolved, so every preview always has a felt to draw.
        tableLookPageBody(bb, draughtsTheme, chessTheme, ownedIds, failed, table, dark, cloth ?: Felt.Green, deck, lookTab, scope, client, draughtsWins, prefs)
    }
}

/**
 * Wraps the shared group heading with the page's fixed insets.
 */
@Composable private fun LookHeading(title: String) { com.zenmerex.app.ui.GroupHeading(title, Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 8.dp)) }

/**
 * Horizontal row of controls. Without [scroll] every item can take an equal share of the width
 * through the modifier factory handed to [content]; with [scroll] the row scrolls instead.
 */
@Composable
private fun LookRow(
    gap: Dp = 10.dp,
    scroll: Boolean = false,
    content: @Composable RowScope.(() -> Modifier) -> Unit,
) = if (scroll) {
    // maxWidth from BoxWithConstraints sets the row's minimum width, so a short row still spans
    // the screen while a long one scrolls.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .widthIn(min = maxWidth)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp)
                .padding(top = 3.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(gap),
        ) {
            // In scroll mode the factory returns a bare Modifier, so each item keeps its own width
            // instead of sharing one.
            content { Modifier }
        }
    }
} else {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
            .padding(top = 3.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        // The factory is remembered per RowScope, so the same lambda is reused across
        // recompositions. Each item's weight(1f) splits the width equally: four tiles with a 10.dp
        // gap each get a quarter of the width minus 30.dp.
        content(remember(this) { { Modifier.weight(1f) } })
    }
}

/** Rounded room backdrop for a table preview; content is centred on top of it. */
@Composable
fun LookRoom(
    style: TableStyle,
    dark: Boolean,
    felt: Felt?,
    modifier: Modifier,
    round: Dp,
    top: Dp = 10.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // The shadow is added only for rounded corners; the clip always applies, and the room is
    // painted behind the centred content with the given top inset.
    Box(
        modifier
            .then(if (round > 0.dp) Modifier.shadow(4.dp, RoundedCornerShape(round)) else Modifier)
            .clip(RoundedCornerShape(round))
            .drawBehind { drawRoom(style, dark, felt, top) },
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** Three floating cards showing the equipped deck. */
@Composable private fun LookCards(art: DeckArt) = Box(
    Modifier.size(150.dp, 110.dp), contentAlignment = Alignment.TopStart
) {
    // The first two cards use the equipped deck's art, and the third always uses the classic art.
    // Offsets step by 30.dp (18, 48, 78) and tilts of -11, 4 and 13 degrees fan the cards out.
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
    // Draughts show pieces 'M' and 'D', and chess shows 'K' and 'N', the first with true and the
    // second with false. The second piece is pulled 14.dp or 12.dp to the left so it overlaps the
    // first.
    if (draughts) {
        GamePiece('M', true, 46.dp, set = set)
        GamePiece('D', false, 46.dp, Modifier.offset(x = (-14).dp), set = set)
    } else {
        GamePiece('K', true, 44.dp, set = set)
        GamePiece('N', false, 40.dp, Modifier.offset(x = (-12).dp), set = set)
    }
}

/**
 * These small accessors read or write the value of a state holder at call time; writes recompose
 * any composable that reads the holder.
 */
private fun sideSetSettings(settings: State<JsonObject>): JsonObject = settings.value

private fun sideSetList(set: MutableState<List<String>>): List<String> = set.value

private fun setSideSetList(set: MutableState<List<String>>, list: List<String>) {
    set.value = list
}

private fun sideSetFailed(failed: MutableState<Boolean>): Boolean = failed.value

private fun setSideSetFailed(failed: MutableState<Boolean>, isFailed: Boolean) {
    failed.value = isFailed
}

private fun tableLookSettings(settings: State<JsonObject>): JsonObject = settings.value

private fun tableLookOwned(own: State<List<GrantBook.Owned>>): List<GrantBook.Owned> = own.value

private fun tableLookTables(tables: State<Map<String, TableItem>>): Map<String, TableItem> = tables.value

private fun tableLookFailed(failed: MutableState<Boolean>): Boolean = failed.value

private fun setTableLookFailed(failed: MutableState<Boolean>, isFailed: Boolean) {
    failed.value = isFailed
}

// Any failure while choosing the look only raises the failed flag.
private fun chooseTableLook(
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
    c: Cosmetic,
) {
    // Launched in the page's composition scope, so the call is cancelled if the page leaves.
    // Failure sets the flag and never clears it; only dismissing the Notice resets it.
    scope.launch {
        runCatching { client.chooseLook(c) }
            .onFailure { setTableLookFailed(failed, true) }
    }
}

// Applies the change to the game settings stored in the account settings JSON.
private fun saveTableLook(
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
    change: (GameSettings) -> GameSettings,
) {
    scope.launch {
        runCatching {
            // The change is applied to the settings JSON that updateAccountSettings passes in, not
            // to the prefs captured during composition. The result is written back through
            // GameSettings.with, which merges the edited GameSettings into that JSON.
            client.updateAccountSettings { s ->
                GameSettings.with(s, change(GameSettings.of(s)))
            }
        }.onFailure { setTableLookFailed(failed, true) }
    }
}

private fun tableLookTab(tab: MutableState<Int>): Int = tab.value

private fun setTableLookTab(tab: MutableState<Int>, value: Int) {
    tab.value = value
}

@Composable
private fun sideSetTopBar(onBack: () -> Unit) {
    // The compact page bar carries the side set title and the back action.
    PageBar("Свой набор", onBack, compact = true)
}

private fun removeSideSetCard(card: String, set: MutableState<List<String>>) {
    // Removing an element from a list drops only its first occurrence: ["+1", "+1", "-2"] minus
    // "+1" leaves ["+1", "-2"].
    setSideSetList(set, sideSetList(set) - card)
}

private fun cardSemantics(card: String, semantics: SemanticsPropertyReceiver) {
    // The label comes from sideWords followed by ", убрать"; the role tells accessibility services
    // that the card acts as a button.
    semantics.contentDescription = sideWords(card) + ", убрать"
    semantics.role = Role.Button
}

/** Боковой сет: две строки по пять слотов. Тап по карте убирает её из сета,
 *  пустой слот рисуется пунктирной рамкой с плюсом. */
@Composable
private fun BoxWithConstraintsScope.SideSetsRow(
    setState: MutableState<List<String>>,
    art: DeckArt,
) {
    // Delegating to the holder means that assigning set below writes straight into the page's
    // shared state.
    var set by setState
    // Пять карт в строку с отступами по краям и между слотами, но не шире 56.dp.
    val w = minOf(56.dp, (maxWidth - 32.dp - 6.dp * 4) / 5)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // There are exactly ten slots, indexed as r * 5 + c. Cards beyond index 9 are not drawn,
        // and missing ones leave dashed empty slots.
        for (r in 0 until 2) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            ) {
                for (c in 0 until 5) {
                    val card = set.getOrNull(r * 5 + c)
                    if (card != null) {
                        Box(
                            Modifier
                                .tapClickable(label = "Убрать") { set = set - card }
                                .semantics { contentDescription = card },
                        ) {
                            // The card is drawn at the computed slot width w.
                            TableCard(CardFace.Side(card, art), w)
                        }
                    } else {
                        // The placeholder is w wide and 1.4 × w tall, tinted with a faint primary
                        // fill.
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

// Card area of the side set page: the cards box followed by an info icon and a hint line.
@Composable
private fun SideSetCardArea(setDelegate: MutableState<List<String>>, art: DeckArt) {
    Column(
        modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SideSetsRow is an extension on BoxWithConstraintsScope, so it needs this box to supply
        // maxWidth.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            SideSetsRow(setDelegate, art)
        }
        Row(
            modifier = Modifier.padding(start = 18.dp, top = 14.dp, end = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, with a null description, because the hint text beside it
            // carries the meaning.
            Icon(imageVector = Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(text = "Нажмите на карту, чтобы убрать", modifier = Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// Adds the card to the side set and keeps the set sorted.
private fun addCardToSideSet(card: String, setDelegate: MutableState<List<String>>) {
    // Appending and then resorting keeps copies of a kind next to each other: ["+1", "-2"] plus
    // "+3" gives ["+1", "+3", "-2"].
    val list = sideSetList(setDelegate)
    setSideSetList(setDelegate, sortedSet(list + card))
}

// Accessibility description of a card button, including how many copies are in the set.
private fun describeSideSetCard(card: String, n: Int, semantics: SemanticsPropertyReceiver) {
    // The copy count is appended only when the card is already in the set, for example ", в наборе
    // 2".
    semantics.contentDescription = sideWords(card) + if (n > 0) ", в наборе $n" else ""
    semantics.role = Role.Button
}

// === «Сайд-борд» ===

// Сайд-борд: до 10 карт, каждая из фиксированного списка не больше двух раз.
private const val SIDE_MAX = 10
/**
 * The maximum number of copies of one kind; a kind at this count is dimmed and its tap is
 * disabled.
 */
private const val SIDE_PER_KIND = 2

/** Выбор сайда: сетка карт по 6 в ряд, тап по карте добавляет её к сайду (не больше двух копий). */
@Composable
private fun sideSetBody(
    set: MutableState<List<String>>,
    art: DeckArt,
) {
    // The padding is vertical only, so maxWidth inside is the full width. At 360.dp each card is
    // (360 − 24 − 40) / 6 ≈ 49.3.dp; at 400.dp the 56.dp result is capped to 52.dp.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
        val gap = 8.dp
        val w = minOf(52.dp, (maxWidth - 24.dp - gap * 5) / 6) // 6 в ряд
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With eighteen kinds this gives three full rows of 6; a shorter last row would be
            // centred by the row arrangement.
            SIDE_KINDS.chunked(6).forEach { line ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    line.forEach { card ->
                        val n = set.value.count { it == card }
                        val full = n >= SIDE_PER_KIND
                        // Both limits apply. Eighteen kinds at two copies each could reach 36 cards,
                        // so the total cap of 10 is what usually stops further taps.
                        val enabled = !full && set.value.size < SIDE_MAX
                        val kindLabel = "Добавить"
                        // Keyed on the card only. The lambda reads set.value when it is tapped, so
                        // it always appends to the current list, at the end.
                        val click = remember(card) { { set.value = set.value + card } }
                        val tapPadded =
                            Modifier.tapClickable(
                                enabled = enabled,
                                onClickLabel = kindLabel,
                                onClick = click,
                            )
                        // Keyed on the count as well, so the description, such as "+3 x2",
                        // updates after each tap.
                        val kindSemantics =
                            remember(card, n) { { receiver: SemanticsPropertyReceiver -> receiver.contentDescription = "$card x$n" } }
                        // The semantics lambda is passed by reference, so the remembered instance
                        // is reused until the card or its count changes.
                        Box(modifier = tapPadded.semantics(properties = kindSemantics), contentAlignment = Alignment.TopStart) {
                            // A kind that has reached its copy limit is drawn dimmed.
                            TableCard(
                                face = CardFace.Side(card, art),
                                width = w,
                                dim = full,
                            )
                            if (n > 0) { // счётчик копий ×N
                                // A full kind switches to a muted badge with surface-coloured
                                // text; otherwise the badge uses fixed colours.
                                val badge = if (full) MaterialTheme.colorScheme.onSurfaceVariant else Color(0xFFF2C14E)
                                Box(
                                    contentAlignment = Alignment.TopStart,
                                    modifier =
                                        Modifier
                                            .align(Alignment.TopEnd)
                                            .offset(x = 10.dp, y = (-8).dp)
                                            .heightIn(min = 22.dp)
                                            .clip(RoundedCornerShape(11.dp))
                                            .background(badge)
                                            .padding(horizontal = 6.dp, vertical = 3.dp),
                                ) {
                                    AppText(
                                        text =
                                            "×" +
                                                n,
                                        color =
                                            if (full) {
                                                MaterialTheme.colorScheme.surface
                                            } else {
                                                Color(
                                                    0xFF2A2110,
                                                )
                                            },
                                        fontWeight = FontWeight.ExtraBold,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Сохранить выбранный сайд в фоне. */
private fun CoroutineScope.sideSetSubmit(
    set: MutableState<List<String>>,
    client: HappierClient?,
    onBack: () -> Unit,
    failed: MutableState<Boolean>,
) {
    // The list is read before launching, so edits made while the save runs are not included. A
    // null client launches a coroutine that does nothing.
    val chosen = set.value
    launch { client?.let { saveSideDeck(it, chosen, onBack, failed) } }
}

// Body of the side-set page: save-failure notice, current set, tiles to add, and the action buttons.
@Composable
private fun ColumnScope.SideSetPageContent(deck: Cosmetic, failed: MutableState<Boolean>, set: MutableState<List<String>>, art: DeckArt, scope: CoroutineScope, client: HappierClient, onBack: () -> Unit) {
    // The navigation-bar inset and the bottom padding keep the buttons clear of the system bar
    // when the page is scrolled to its end.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 24.dp)) {
        // Dismissing the notice clears the flag; the flag is raised again by another failed save.
        if (sideSetFailed(failed)) Notice("Не сохранилось — проверьте связь и попробуйте ещё раз", dismissLabel = "Понятно", onDismiss = { setSideSetFailed(failed, false) })
        // Shows the current count against a fixed 10, matching SIDE_MAX, together with the short
        // name of the equipped deck.
        SectionHead("Ваш набор", "${sideSetList(set).size} из 10 · колода «${deck.short}»")
        CardSurface(Modifier.fillMaxWidth()) { SideSetCardArea(set, art) }
        // copiesWord(2) returns "двух", so the note reads "каждой не больше двух".
        SectionHead("Добавить", "каждой не больше ${copiesWord(2)}")
        CardSurface(Modifier.fillMaxWidth()) { sideSetBody(set, art) }
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Restores the sorted default deck locally; nothing is stored until Готово is pressed.
            PillButton("Обычный", { setSideSetList(set, sortedSet(TableCards.DEFAULT_SIDE_DECK)) }, Modifier.weight(1f), kind = ButtonKind.Secondary, leadingIcon = Icons.Outlined.RestartAlt)
            // Готово is enabled only while TableCards.isSideDeck accepts the current list.
            PillButton("Готово", { scope.sideSetSubmit(set, client, onBack, failed) }, Modifier.weight(1f), enabled = TableCards.isSideDeck(sideSetList(set)))
        }
        AppText("Перед партией из набора случайно берутся 4 карты — ваша рука на всю партию. Набор видите только вы; карты, которые сыграли, видят все.", Modifier.padding(start = 6.dp, top = 12.dp, end = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Содержимое страницы сета — колонка шириной до 640 dp. */
@Composable
private fun sideSetPageBody(
    deck: Cosmetic,
    failed: MutableState<Boolean>,
    setState: MutableState<List<String>>,
    art: DeckArt,
    scope: CoroutineScope,
    client: HappierClient,
    onBack: () -> Unit,
) = SettingsPageColumn(maxWidth = 640.dp) {
    // Puts the side set page content inside a settings column capped at 640.dp.
    SideSetPageContent(deck, failed, setState, art, scope, client, onBack)
}

/** Бар подстраницы «Оформление» — заголовок + ← назад. */
@Composable
private fun tableLookBar(onBack: () -> Unit) {
    // Full-size page bar with the look title and the back action.
    PageBar("Оформление", onBack)
}

/** Превью интерьера стола: на вкладке 0 — доска с шашками, иначе — карты. */
@Composable
private fun lookRoomContent(
    style: TableStyle, dark: Boolean, felt: Felt, board: BoardLook, draughtsSet: String, deck: Cosmetic,
    tab: MutableState<Int>,
) {
    // A 190.dp-high rounded room with a shadow, built from the current style, theme and felt.
    LookRoom(style, dark, felt,
        Modifier.fillMaxWidth().height(190.dp),
        round = 26.dp) {
        if (tab.value == 0) {
            // Looks up the short name of the worn draughts set for the description, using
            // "Классика" when the id is not in the catalog.
            val set = CosmeticCatalog.of("draughts:$draughtsSet")?.short ?: "Классика"
            // Draws the fixed draughts position under whatever BoardDress the caller provides,
            // with a text description for accessibility.
            FramedBoard(BoardPictures.draughtsMove, true,
                modifier = Modifier.size(150.dp), 5.dp, shadow = true,
                description = "Доска «${board.title}» с вашими шашками «$set»")
        } else LookCards(DeckArt.of(deck.id))
    }
}

/** Карточки вариантов стиля стола — превью комнаты, тап сразу сохраняет выбор. */
@Composable
private fun RowScope.tableLookStyleRow(
    style: TableStyle, scope: CoroutineScope, client: HappierClient,
    failed: MutableState<Boolean>, dark: Boolean, felt: Felt,
) {
    // Adds one tile for each TableStyle. Each tile previews its own style with the current felt,
    // with square corners and a smaller top inset.
    for (t in TableStyle.entries) {
        PictureTile(
            label = t.title, selected = t == style, modifier = Modifier.weight(1f),
            caption = t.sub, height = 86.dp,
            onClick = remember(scope, client, t) {
                { saveTableLook(scope, client, failed) { it.copy(tableStyle = t.key) } }
            },
        ) { LookRoom(t, dark, felt, Modifier.fillMaxSize(), round = 0.dp, top = 8.dp) {} }
    }
}

/** Плитка варианта доски: превью под выбранным оформлением. */
@Composable
private fun boardDressContent(b: BoardLook) {
    // Providing a BoardDress built from this option lets each tile show its own board look rather
    // than the chosen one.
    CompositionLocalProvider(LocalBoardDress provides BoardDress(b)) {
        FramedBoard(BoardPictures.draughtsMove, true, Modifier.size(120.dp))
    }
}

/** Сохранить выбранный вариант оформления доски. */
private fun saveBoard(b: BoardLook, scope: CoroutineScope, client: HappierClient, failed: MutableState<Boolean>) =
    saveTableLook(scope, client, failed) { it.copy(board = b.key) }

// Table settings pages: the rows of board looks and cosmetic choices, and the felt
// tiles drawn for them. Members used here that are declared elsewhere in this file:
// @Composable private fun SetPair(set: String, draughts: Boolean)
// private fun tableLookChoose(scope: CoroutineScope, client: HappierClient, failed: MutableState<Boolean>, c: Cosmetic)
// private fun tableLookBoardPick(b: BoardLook, scope: CoroutineScope, client: HappierClient, failed: MutableState<Boolean>)
// @Composable private fun tableLookBoardTile(b: BoardLook, box: BoxScope)

@Composable
private fun RowScope.tableLookBoardRow(
    board: BoardLook,
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
) {
    // Adds a 64.dp tile for each BoardLook, marking as selected the one equal to the stored board.
    BoardLook.entries.forEach { b ->
        PictureTile(
            label = b.title,
            selected = b == board,
            modifier = Modifier.weight(1f),
            width = 64.dp, height = 64.dp, padding = 10.dp,
            onClick = remember(scope, client, b) { { saveBoard(b, scope, client, failed) } },
        ) { boardDressContent(b) }
    }
}

@Composable
private fun RowScope.tableLookCosmeticRow(
    kind: CosmeticKind,
    owned: Set<String>,
    draughtsWins: Int,
    chosen: String,
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
) {
    // Takes every catalog item of this kind, including exclusive ones the player does not own, so
    // locked items still appear as tiles.
    val items = CosmeticCatalog.all.filter { c -> c.kind == kind }
    items.forEach { c ->
        val set = c.id.substringAfter(':')
        // Only an exclusive item missing from the owned ids is locked; ordinary items are never
        // locked.
        val locked = c.exclusive && c.id !in owned
        // Ordinary items have no caption. An owned exclusive shows how it was earned. A locked
        // draughts set shows progress capped at 9: 4 wins reads "4 из 10", and 12 wins without the
        // grant still reads "9 из 10". A locked chess set shows the same text as an owned one.
        val caption = if (!c.exclusive) null
            else if (!locked) "особый · " +
                (if (kind == CosmeticKind.Draughts) "за 10 побед" else "мат за 20 ходов")
            else if (kind == CosmeticKind.Draughts) "особый · ${draughtsWins.coerceAtMost(9)} из 10 побед"
            else "особый · мат за 20 ходов"
        PictureTile(
            label = c.short, selected = set == chosen && !locked,
            modifier = Modifier.weight(1f),
            caption = caption,
            width = 78.dp,
            lockTint = if (set == "gold") null else fieldColor(),
            lockScrim = if (set == "gold")
                Brush.radialGradient(listOf(Color(0xFF8C8498), Color(0xFF4C465A)))
            else null,
            locked = locked,
            onClick = remember(scope, client, c) { { chooseTableLook(scope, client, failed, c) } },
        ) { SetPair(set, draughts = kind == CosmeticKind.Draughts) }
    }
}

/**
 * Hands the chosen cloth cosmetic to chooseTableLook.
 */
private fun tableLookFeltPick(
    c: Cosmetic,
    scope: CoroutineScope,
    client: HappierClient,
    failed: MutableState<Boolean>,
) = chooseTableLook(scope, client, failed, c)

@Composable
private fun BoxScope.tableLookFeltTile(c: Cosmetic) {
    // The draw lambda is remembered per cosmetic. Inside it, size is the canvas size, so the
    // rectangle covers the whole tile; an id Felt.of does not know is drawn as green.
    Canvas(
        Modifier.fillMaxSize(),
        onDraw = remember(c) {
            {
                val felt = Felt.of(c.id) ?: Felt.Green
                feltLight(
                    felt,
                    Rect(Offset.Zero, size),
                )
            }
        },
    )
}

/* ── Appearance: the table's cloth and deck. ── */

@Composable
private fun RowScope.clothLookRow(
    cloths: List<Cosmetic>, prefs: GameSettings, scope: CoroutineScope,
    client: HappierClient, failed: MutableState<Boolean>,
    modifierProvider: () -> Modifier,
) {
    // Adds one tile for each cloth the player may choose, in the order the list gives.
    for (c in cloths) {
        // Without a saved look the green cloth counts as selected.
        val look = prefs.look
        PictureTile(
            c.short,
            selected = c.id == look?.cloth ?: com.zenmerex.app.core.grants.CosmeticCatalog.GREEN_CLOTH.id,
            modifier = modifierProvider(),
            height = 56.dp,
            corner = 16.dp,
            onClick = { tableLookFeltPick(c, scope, client, failed) },
        ) {
            tableLookFeltTile(c)
        }
    }
}

/**
 * Hands the chosen deck cosmetic to chooseTableLook.
 */
private fun deckChooseAction(
    c: Cosmetic, scope: CoroutineScope, client: HappierClient, failed: MutableState<Boolean>,
) {
    chooseTableLook(scope, client, failed, c)
}

@Composable
private fun BoxScope.deckContent(
    c: Cosmetic,
) {
    // Each deck is previewed by its ace of spades, 44.dp wide and tilted slightly left.
    TableCard(
        CardFace.Play("AS", DeckArt.of(c.id)),
        width = 44.dp,
        modifier = Modifier.graphicsLayer { rotationZ = -6f },
    )
}

@Composable
private fun RowScope.deckLookRow(
    owned: Set<String>, deck: Cosmetic, scope: CoroutineScope,
    client: HappierClient, failed: MutableState<Boolean>,
    modifierProvider: () -> Modifier,
) {
    // Only decks the catalog lets the player choose, given the owned ids.
    val decks = CosmeticCatalog.choosable(CosmeticKind.Deck, owned)
    decks.forEach { c ->
        PictureTile(
            c.short,
            selected = c.id == deck.id,
            modifier = Modifier.weight(1f),
            height = 86.dp,
            corner = 16.dp,
            background = fieldColor(),
            onClick = { deckChooseAction(c, scope, client, failed) },
        ) { deckContent(c) }
    }
    // Pad the row to four slots so the tiles keep their width.
    repeat((4 - decks.size).coerceAtLeast(0)) { Spacer(Modifier.weight(1f)) }
}

/**
 * Content of the table look page: a save-failure notice, a live preview, the board/cards tabs
 * and the rows of table, board, piece set, cloth and deck choices.
 */
@Composable
private fun ColumnScope.TableLookContent(
    board: BoardLook,
    draughtsSet: String,
    chessSet: String,
    owned: Set<String>,
    failedState: MutableState<Boolean>,
    style: TableStyle,
    dark: Boolean,
    felt: Felt,
    deck: Cosmetic,
    tabState: MutableState<Int>,
    scope: CoroutineScope,
    client: HappierClient,
    draughtsWins: Int,
    prefs: GameSettings,
) {
    // Delegating to the holders means that assignments below write into the page's shared state.
    var failed by failedState
    var tab by tabState

    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 24.dp)) {
        if (failed) {
            // Clearing failed hides the notice until another save fails.
            Notice("Не сохранилось — проверьте связь и попробуйте ещё раз", action = "Понятно", onAction = { failed = false })
        }
        // The preview draws with the chosen board and piece set.
        CompositionLocalProvider(LocalBoardDress provides BoardDress(board, draughtsSet, draughtsSet)) {
            lookRoomContent(style, dark, felt, board, draughtsSet, deck, tabState)
        }
        // The segmented control maps the two labels to the tab values 0 and 1. Picking one
        // rewrites tab, which swaps both the preview and the option rows below.
        SegmentedControl(
            listOf(0 to "Доски", 1 to "Карты"),
            tab,
            Modifier.padding(top = 12.dp, bottom = 4.dp),
        ) { tab = it }
        LookHeading("Стол")
        // The table style row is shown on both tabs.
        LookRow { tableLookStyleRow(style, scope, client, failedState, dark, felt) }
        if (tab == 0) {
            LookHeading("Доска")
            LookRow(gap = 6.dp) { tableLookBoardRow(board, scope, client, failedState) }
            // Each Triple is destructured into kind, heading and chosen set suffix, giving the
            // draughts rows first and then the chess rows.
            for ((k, title, chosen) in listOf(
                Triple(CosmeticKind.Draughts, "Шашки", draughtsSet),
                Triple(CosmeticKind.Chess, "Фигуры", chessSet),
            )) {
                LookHeading(title)
                LookRow { tableLookCosmeticRow(k, owned, draughtsWins, chosen, scope, client, failedState) }
            }
        } else {
            LookHeading("Сукно")
            val cloths = CosmeticCatalog.choosable(CosmeticKind.Cloth, owned)
            // Scroll the row only when the cloths do not fit.
            LookRow(scroll = cloths.size > 4) { clothLookRow(cloths, prefs, scope, client, failedState, it) }
            LookHeading("Колода")
            // The deck row pads itself to four slots, so it uses the fixed layout.
            LookRow { deckLookRow(owned, deck, scope, client, failedState, it) }
        }
        AppText(
            "Свой набор видят соперники — как вашу колоду. Стол и доску видите только вы. Особые наборы открываются за достижения.",
            Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = quietStyle().copy(fontSize = 13.sp),
        )
    }
}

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
    // A settings column capped at 664.dp with 12.dp spacing holds the look content.
    SettingsPageColumn(maxWidth = 664.dp, spacing = 12.dp) {
        TableLookContent(
            board, draughtsSet, chessSet, owned, failed, style, dark, felt, deck, tab, scope, client,
            draughtsWins, prefs,
        )
    }
}

// Four items fit across the visible width; the rest scroll horizontally.
@Composable
private fun BoxWithConstraintsScope.lookRowContent(gap: Dp, content: @Composable RowScope.(() -> Modifier) -> Unit) {
    // Fits exactly four items: at a maxWidth of 360.dp with a 10.dp gap, each is (360 − 8 − 30) /
    // 4 = 80.5.dp, where the 8.dp is the 4.dp padding on each side. The factory is rebuilt only
    // when w changes.
    val w = (maxWidth - 8.dp - gap * 3) / 4
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 4.dp, vertical = 0.dp).padding(top = 3.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) { content(remember(w) { { Modifier.width(w) } }) }
}

/**
 * Draws only the room backdrop, with the same arguments LookRoom uses.
 */
private fun DrawScope.lookRoomThumb(style: TableStyle, dark: Boolean, felt: Felt, top: Dp) {
    // Room backdrop first, then the table scene with the chosen felt.
    // The room and the table scene with the chosen felt; top is converted to pixels with this
    // scope's density.
    drawRoom(style, dark, felt, top)
}

// Fanned tilt of the three preview cards.
private fun GraphicsLayerScope.leftCardTilt() {
    // The left card of the fan tilts 10 degrees counter-clockwise.
    rotationZ = -10.0f
}

private fun GraphicsLayerScope.middleCardTilt() {
    // The middle card tilts 2 degrees clockwise.
    rotationZ = 2.0f
}

private fun GraphicsLayerScope.rightCardTilt() {
    // The right card tilts 12 degrees clockwise, the widest of the three.
    rotationZ = 12.0f
}
