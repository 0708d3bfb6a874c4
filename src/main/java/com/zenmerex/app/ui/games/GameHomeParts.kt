/*
 * Builds the games-home pieces for games in progress and finished games: outcome chips, day and
 * elapsed-time words, the going card with its felt thumbnail, past-game rows and per-opponent
 * score rows. Text is worked out first by plain functions (wordsOf into GoingWords, pastWords into
 * PastWords, scoresOf into ScoreLine) that read the GameView of a Going.Board or the TableView of
 * a Going.Table, and composables then lay that text out. HomeGoingCard computes the words once and
 * hands them to HomeGoingCardContent, which draws GoingThumb, then MiniFelt, then either the board
 * picture or GoingThumbFelt. Past rows turn their result word back into a chip tone through
 * toneOf, so the words written in pastWords must match the ones toneOf tests. CallSiteLinkage
 * keeps five atomic cells, each filled once: cell 1 holds the SwitchBootstraps.typeSwitch handle,
 * and cells 0, 2, 3 and 4 each hold one linked type-switch call site over Going.Board and
 * Going.Table, or the linkage error from the first try.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.theme.LocalAppTokens
import java.time.Instant
import java.time.ZoneId
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.CardSurface
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.games.tables.TableView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import com.zenmerex.app.ui.tapClickable
import com.zenmerex.app.ui.games.tables.textOf
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.games.tables.SeatFaceDisc
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.games.GameScore
import com.zenmerex.app.core.games.tables.TableItem
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import com.zenmerex.app.ui.games.tables.Felt
import com.zenmerex.app.ui.games.tables.feltLight
import androidx.compose.foundation.layout.offset
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.ui.games.tables.CardFace
import com.zenmerex.app.ui.games.tables.DeckArt
import com.zenmerex.app.ui.games.tables.TableCard
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Короткая плашка-исход партии.
 */
@Composable
fun GameChip(text: String, tone: ChipTone, modifier: Modifier = Modifier) {
    // Dark mode is taken to mean a background luminance below 0.5; only the Wait foreground
    // depends on it.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val ink = MaterialTheme.colorScheme.onSurface
    val t = LocalAppTokens.current
    // The app tokens may be absent (the safe call on t), in which case fixed colour literals stand
    // in for success and danger.
    val win = t?.success ?: Color(0xFF2FB463)
    val loss = t?.danger ?: Color(0xFFE5484D)
    // Each tone gives a (background, foreground) pair: Win and Loss tint their own colour at low
    // alpha for the background, Draw tints onSurface and writes in onSurfaceVariant, and Wait
    // picks its foreground by the dark flag.
    val (bg, fg) = when (tone) {
        ChipTone.Win -> win.copy(alpha = 0.16f) to win
        ChipTone.Loss -> loss.copy(alpha = 0.14f) to loss
        ChipTone.Draw -> ink.copy(alpha = 0.09f) to MaterialTheme.colorScheme.onSurfaceVariant
        ChipTone.Wait -> Color(0xFFF2C14E).copy(alpha = 0.22f) to
            if (dark) Color(0xFFF2C14E) else Color(0xFFA87405)
    }
    // The chip is a fixed 26dp tall with a 13dp corner radius, which is half the height, so its
    // ends are fully round; only the width follows the text.
    Box(
        modifier = modifier
            .height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(bg)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The step-based auto size tries sizes from 12.5sp down to 10sp in 0.25sp steps on one
        // line with no wrapping, so a long word shrinks before it is cut.
        AppText(
            text = text,
            color = fg,
            autoSize = TextAutoSize.StepBased(10.sp, 12.5.sp, 0.25.sp),
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Из слова исхода ([word]) выбирает оттенок плашки. */
fun toneOf(word: String): ChipTone = when (word) {
    "Победа", "Не дурак" -> ChipTone.Win
    "Поражение" -> ChipTone.Loss
    else -> if (word.startsWith("Дурак")) ChipTone.Loss else ChipTone.Draw
}

/** «сегодня, 21:14» / «вчера» / «12 июля». */
fun pastDay(at: Long, now: Long = System.currentTimeMillis()): String {
    // Both instants are placed in the device's default zone, so "today" and "yesterday" follow the
    // phone's calendar, not UTC.
    val zone = ZoneId.systemDefault()
    val dt = Instant.ofEpochMilli(at).atZone(zone)
    val d = dt.toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // The dates are compared as calendar days: the same day gives a zero-padded time, e.g. 9:05
    // gives «сегодня, 09:05»; the day before gives «вчера» with no time; every other day,
    // including future ones, gives the day number and month with no year.
    return when (d) {
        today -> "сегодня, ${dt.hour.toString().padStart(2, '0')}:${dt.minute.toString().padStart(2, '0')}"
        today.minusDays(1) -> "вчера"
        else -> "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]}"
    }
}

/**
 * Month names in the genitive, indexed by monthValue − 1, so January (1) reads index 0.
 */
private val MONTHS = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

private fun agoWords(ms: Long): String {
    // Whole minutes, rounded down and raised to at least 1, so zero or a negative span reads «1
    // мин».
    val min = (ms / 60_000).coerceAtLeast(1)
    return when {
        min < 60 -> "$min мин"
        // Hours are truncated, e.g. 150 minutes gives «2 ч»; from 1440 minutes on whole days are
        // used, e.g. 3000 minutes gives «2 дня».
        min < 1440 -> "${min / 60} ч"
        else -> "${(min / 1440).toInt()} " + ruPlural((min / 1440).toInt(), "день", "дня", "дней")
    }
}

/**
 * Все слова одной партии для карточки на главной, поровну для доски и стола:
 * название, кого показать, аватар, «чей ход»/«ваш ход»/«думает…» и тон чипа.
 */
@Composable
private fun wordsOf(g: Going, settings: kotlinx.serialization.json.JsonObject?, now: Long): GoingWords =
    when (g) {
        is Going.Board -> {
            // For a board game the status is chosen in priority order: a draw offer to me, then my
            // turn, then the opponent thinking, and otherwise whose turn it is.
            val v = g.v
            GoingWords(
                title = v.game.kind.title,
                who = Delegations.firstName(v.opponentName),
                face = { size -> OpponentFace(v, settings, size) },
                status = when {
                    v.drawToMe -> "Предлагает ничью"
                    v.myTurn -> "Ваш ход"
                    v.thinking -> "Думает…"
                    else -> "Ход ${Delegations.genitive(Delegations.firstName(v.opponentName))}"
                },
                tone = if (v.myTurn || v.drawToMe) ChipTone.Wait else ChipTone.Draw,
            )
        }
        is Going.Table -> {
            val v = g.v
            // The opponent may be null, which leaves the who line empty unless someone is invited
            // or more than two seats are in play.
            val foe = v.opponent
            // кого вызвали и ещё ждём за столом
            val asked = v.table.seats.firstOrNull { it.pending && it.invited != null }
            GoingWords(
                title = v.kind.title,
                who = when {
                    // An invited seat without a name is shown as «друг».
                    asked != null -> Delegations.firstName(asked.name ?: "друг")
                    // >2 за столом — имена остальных через запятую
                    v.n > 2 -> v.others.joinToString(", ") { v.nameOf(it) }
                    foe != null -> Delegations.firstName(v.nameOf(foe))
                    else -> ""
                },
                // лицо для аватара: приглашённый (кого ждём) важнее текущего соперника
                face = { size -> AvatarImage(null, settings, asked?.name ?: foe?.let { v.nameOf(it) }, size) },
                status = when {
                    v.waiting && asked != null -> {
                        // Minutes since the last reminder, else since the invite, else zero (from
                        // now), raised to at least 1; an invite ten minutes ago with no reminder
                        // gives «· 10 мин».
                        val s = ((now - (asked.remindedAt ?: asked.invitedAt ?: now)) / 60_000).coerceAtLeast(1)
                        "Ждём ${Delegations.genitive(Delegations.firstName(asked.name ?: "друга"))} · $s мин"
                    }
                    // Waiting with nobody invited shows the seat count, e.g. «Ждём игроков · 2 из
                    // 4».
                    v.waiting -> "Ждём игроков · ${v.seatedCount} из ${v.n}"
                    v.myTurn -> "Ваш ход"
                    // Dealing is checked after my turn, so my own turn wins over the dealing
                    // state.
                    v.dealing -> "Раздаём"
                    v.turn != null -> {
                        // The time since the table started waiting is appended only from one hour
                        // on; 90 minutes adds «· 1 ч», and 59 minutes adds nothing.
                        val s = now - v.table.waitingSince
                        val ago = if (s >= 60 * 60_000) " · ${agoWords(s)}" else ""
                        "Ход ${Delegations.genitive(Delegations.firstName(v.nameOf(v.turn!!)))}$ago"
                    }
                    else -> ""
                },
                // ожидание игроков или свой ход — тон Wait, иначе Draw
                tone = if (v.waiting || v.myTurn) ChipTone.Wait else ChipTone.Draw,
            )
        }
    }

/** Карточка идущей партии на главной шириной 176 dp */
@Composable
internal fun HomeGoingCard(g: Going, settings: kotlinx.serialization.json.JsonObject?, onCancel: (() -> Unit)? = null, onClick: () -> Unit) {
    // The clock is read once per composition and passed down, so every minute count on the card is
    // measured from the same instant.
    val now = System.currentTimeMillis()
    val w = wordsOf(g, settings, now)
    CardSurface(
        Modifier.width(176.dp).semantics {
            // проговорить партию целиком
            contentDescription = listOf(w.title, w.who, w.status).filter { it.isNotEmpty() }.joinToString(", ")
        },
        RoundedCornerShape(22.dp), onClick = onClick,
    ) {
        // The precomputed words are passed on so the content does not call wordsOf a second time.
        HomeGoingCardContent(g, settings, w, onCancel)
    }
}

internal enum class Tone { Neutral, Good, Warn, Bad }

internal val FeltAccent   = Color(0xFF2E7D8C)   // felt highlight
internal val FeltEdge     = Color(0xFF12272E)   // felt rim
private val GoGradA = Color(0xFFE8A33D)
private val GoGradB = Color(0xFFC25E3E)

/** Offsets for [n] items spaced [stepDp] apart, centred on zero. */
internal fun fanOffsets(n: Int, stepDp: Float): List<Float> {
    // No items give an empty list rather than a single centred offset.
    if (n <= 0) return emptyList()
    // For n = 3 and stepDp = 10 the span is 20 and the start is −10, giving [−10, 0, 10]; n = 1
    // gives [0].
    val span = stepDp * (n - 1)
    val start = -span / 2f
    return List(n) { start + stepDp * it }
}

/** Display name: the given name when it isn't blank, else a fallback from the seat id
 *  (ids containing digits become their uppercased first character, others are uppercased whole). */
internal fun seatLabel(seat: String, name: String?): String {
    // A non-blank name is returned as given, without trimming.
    if (!name.isNullOrBlank()) return name
    // For example, seat "s2" gives "S" and seat "ab" gives "AB".
    return if (seat.any { it.isDigit() }) seat.trim().take(1).uppercase()
           else seat.uppercase()
}

/**
 * Only the first character is uppercased and the rest is kept; an empty string stays empty.
 */
internal fun cap(s: String): String = s.replaceFirstChar { it.uppercase() }

/** Title for a game in progress: a table's own name, or a generic one for online games. */
internal fun immersiveTitle(g: Going): String = when (g) {
    is Going.Table  -> g.v.kind.title
    is Going.Board -> g.v.game.kind.title
}

/** A small rounded "felt" container. [dim] fades it, e.g. for a waiting table. */
@Composable
internal fun MiniFelt(
    modifier: Modifier,
    dim: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // The clip comes before drawBehind, so the felt gradient and veil are cut to the 14dp rounded
    // corners.
    Box(
        modifier.clip(RoundedCornerShape(14.dp))
            .drawBehind {
                // A radial gradient from the accent at 55% alpha to the rim colour, lit from a
                // point 30% across and 20% down, with a radius equal to the larger side.
                drawRect(brush = Brush.radialGradient(
                    listOf(FeltAccent.copy(alpha = 0.55f), FeltEdge),
                    center = Offset(size.width * 0.3f, size.height * 0.2f),
                    radius = maxOf(size.width, size.height),
                ))
                // A white veil at 8% alpha is painted over the whole gradient to lighten it
                // evenly.
                drawRect(color = Color.White.copy(alpha = 0.08f))
            }
            .then(if (dim) Modifier.alpha(0.8f) else Modifier),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** Thumbnail for a game in progress. A table shows its seat that has a pending invite,
 *  and is faded while it is waiting. */
@Composable
internal fun GoingThumb(g: Going, settings: JsonObject?, modifier: Modifier) {
    // A table shows its seat that has a pending invite, and is faded while it is waiting.
    val table = (g as? Going.Table)?.v
    // Only a table can be dimmed, and only while it waits for players; a board game is never
    // dimmed.
    MiniFelt(modifier, table?.waiting == true) {
        // Anything that is not a table goes to goingThumbContent, which casts it to Going.Board.
        if (table == null) goingThumbContent(g)
        else GoingThumbFelt(table, table.table.seats.firstOrNull { it.pending && it.invited != null })
    }
}

/** A table's thumbnail, as its card on the games home shows it. */
@Composable
internal fun TableThumb(v: TableView, settings: JsonObject?, modifier: Modifier) = GoingThumb(Going.Table(v), settings, modifier)

/** Small preview of a past game. A board game shows a [FramedBoard] at thumbnail size with its
 *  final position; any other table game gets the mini felt. */
@Composable
private fun PastThumb(g: Going) {
    // A 44dp square; both board pictures below clip it to 12dp corners and use no frame.
    val m = Modifier.size(44.dp)
    when (g) {
        is Going.Board -> FramedBoard(
            g.v.replay.last.board,
            g.v.draughts,
            m.clip(RoundedCornerShape(12.dp)),
            0.dp,
        )
        is Going.Table ->
            if (g.v.kind.board) {
                // Show the final position when the table holds one, else the opening position.
                val game = remember(g.v.table) { g.v.table.asBoardGame()?.let { GameView(it) } }
                // With no stored game the opening picture is picked by kind: the chess start for
                // Chess, the draughts start for every other board kind.
                val start = if (g.v.kind == TableRules.Kind.Chess) BoardPictures.chessStart
                            else BoardPictures.draughtsStart
                // The draughts flag is set only for Draughts, so another board kind is drawn as
                // chess.
                FramedBoard(
                    game?.replay?.last?.board ?: start,
                    g.v.kind == TableRules.Kind.Draughts,
                    m.clip(RoundedCornerShape(12.dp)),
                    0.dp,
                )
            } else {
                // A non-board table gets the mini felt with a single tilted card instead of a
                // board.
                MiniFelt(m.clip(RoundedCornerShape(12.dp))) { PastThumbContent(g) }
            }
    }
}

/**
 * ruPlural picks the form for one, few or many, e.g. 1 gives «1 ход», 3 gives «3 хода» and 5 gives
 * «5 ходов».
 */
private fun movesWord(n: Int) = "$n " + ruPlural(n, "ход", "хода", "ходов")

private fun pastWords(g: Going): PastWords = when (g) {
    is Going.Board -> {
        val v = g.v
        // Half-moves are turned into full moves rounded up: 7 played gives 4, and 0 gives 0, which
        // is then left out.
        val moves = (v.replay.played.size + 1) / 2
        // The sub line joins the day and the move count; the count is dropped when it is zero or
        // the result is «Ничья».
        PastWords(
            title = "${Delegations.firstName(v.opponentName)} · ${v.game.kind.title}",
            sub = listOfNotNull(
                pastDay(v.game.result?.at ?: v.game.updatedAt),
                moves.takeIf { it > 0 && v.myResult() != "Ничья" }?.let(::movesWord),
            ).joinToString(" · "),
            result = v.myResult() ?: if (v.stuck != null) "Остановлена" else null,
        )
    }
    is Going.Table -> {
        val v = g.v
        // The day is taken from the result time when there is one, else from the table's last
        // update.
        val day = pastDay(v.table.result?.at ?: v.table.updatedAt)
        val r = v.result
        // The meta tail: 21's final score, a board game's move count, or the player's place in дурак.
        val tail = when {
            // Twenty-one shows its score only when the player holds a seat, with every space
            // removed from the score line.
            v.kind == TableRules.Kind.TwentyOne && v.me != null -> v.scoreLine().replace(" ", "")
            // A board table shows its move count only when it is above zero and the game was not
            // drawn.
            v.kind.board -> v.fullMoves.takeIf { it > 0 && v.outcome != TableView.Outcome.Drawn }
                ?.let(::movesWord)
            // In дурак a player who was not a loser shows their place, i.e. their index among the
            // winners plus one; if they are not in the winners list the index is −1, the place is
            // 0 and is dropped, leaving no tail.
            v.kind == TableRules.Kind.Durak && r?.reason == "fool" && v.me != null &&
                v.me !in r.losers -> (r.winners.indexOf(v.me) + 1).takeIf { it > 0 }
                ?.let { "$it-е место" }
            else -> null
        }
        val result = when {
            // Cancellation is checked first, so a cancelled table never reads as won, lost or
            // дурак.
            v.outcome == TableView.Outcome.Cancelled -> "Отменена"
            // When the player lost it is just «Дурак»; otherwise the first loser is named.
            v.kind == TableRules.Kind.Durak && r?.reason == "fool" -> when {
                // When the player is among the losers the word is just «Дурак»; otherwise the
                // first loser is named, and «Не дурак» is used when the losers list is empty.
                v.me != null && v.me in r.losers -> "Дурак"
                else -> r.losers.firstOrNull()?.let { "Дурак — ${Delegations.firstName(v.nameOf(it))}" }
                    ?: "Не дурак"
            }
            else -> tableResultWord(v)
        }
        // The title names the opponent, else the first other seat; with neither it starts straight
        // with « · » and the kind.
        PastWords(
            title = (v.opponent ?: v.others.firstOrNull())?.let { Delegations.firstName(v.nameOf(it)) }
                .orEmpty() + " · ${v.kind.title}",
            sub = listOfNotNull(day, tail).joinToString(" · "),
            result = result ?: if (v.stuck != null) "Остановлена" else null,
        )
    }
}

@Composable
internal fun accentOf(): Color = MaterialTheme.colorScheme.primary

private val GaugeTrack = Color.White.copy(alpha = 0.12f)

// region ── Past games ─────────────────────────────────────────────────────────────────

@Composable
internal fun PastGameRow(g: Going, onClick: () -> Unit) {
    // Title, subtitle and result chip all come from pastWords.
    val w = pastWords(g)

    // The clickable modifier sits before the padding, so the touch area includes the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Tapping a past row opens the game; the row is at least 62dp tall.
            .heightIn(min = 62.dp)
            .tapClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            // Read the whole row as one element.
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PastThumb(g)
        // The text column takes all the width left between the thumbnail and the chip, and its
        // lines end in an ellipsis.
        Column(Modifier.weight(1f)) {
            AppText(
                w.title,
                fontSize = 16.5.sp, letterSpacing = (-0.15).sp,
                lineHeight = 22.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            AppText(
                w.sub,
                modifier = Modifier.padding(top = 2.dp),
                color = textOf(0.50f), fontSize = 13.5.sp, lineHeight = 18.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (w.result != null) {
            // The chip tone comes from toneOf applied to the same word, so «Отменена» and
            // «Остановлена» fall through to the Draw tone.
            GameChip(text = w.result, tone = toneOf(w.result))
        }
    }
}

// endregion

// region ── Cover thumbnails ───────────────────────────────────────────────────────────

private val PastThumbWidth = 54.dp
private val PastThumbHeight = 74.dp

/** One opponent in the tally: an assistant, or a person when the seat has no assistant. */
private data class Who(
    val key: String,
    val name: String,
    val human: Boolean,
    val person: String?,
    val pack: String?,
)

/** Per opponent: wins/losses across finished games — boards you took part in and two-seat
 *  tables that were not cancelled. Draws count as neither; opponents without a single
 *  decided game are left out. */
internal fun scoresOf(past: List<Going>, settings: JsonObject?): List<ScoreLine> {
    // who → game → [wins, losses]
    val tally = LinkedHashMap<Who, LinkedHashMap<String, IntArray>>()
    for (g in past) when (g) {
        is Going.Board ->
            if (g.v.me != null) { val key = g.v.opponent.assistant ?: continue; val s = g.v.myResult() ?: continue
                tally.scoresOfAdd(Who(key, g.v.opponentName, false, null,
                    Assistants.avatarByKey(settings, key)), g.v.game.kind.title,
                    when (s) { "Победа" -> true; "Поражение" -> false; else -> null }) }
        is Going.Table -> g.v.let { v ->
            if (v.n != 2 || v.outcome == null || v.outcome == TableView.Outcome.Cancelled) return@let
            // A two-seat table has exactly one other seat, and that seat is the opponent.
            val o = v.others.firstOrNull() ?: return@let       // two seats: the only other one
            val seat = v.seat(o)
            // An assistant seat is keyed by the assistant key and a person seat by the person, so
            // the same assistant met on a board and at a table shares one entry.
            val key = seat.assistant ?: seat.person ?: return@let   // no assistant: keyed by the person
            // A drawn table passes null, which creates the game's cell but counts nothing.
            tally.scoresOfAdd(Who(key, Delegations.firstName(v.nameOf(o)), seat.human,
                seat.person, seat.assistant?.let { Assistants.avatarByKey(settings, it) }),
                v.kind.title, if (v.outcome == TableView.Outcome.Drawn) null else v.outcome == TableView.Outcome.Won)
        }
    }
    /**
     * Each opponent becomes a ScoreLine of (game, wins to losses) pairs; games with no decided
     * result are dropped, then opponents left with no games are dropped, so an opponent met only
     * in draws is absent. Opponents keep the order in which they first appear in past.
     */
    return tally.map { (who, games) -> ScoreLine(who.key, who.name, who.human, who.person, who.pack,
        games.map { (g, s) -> g to (s[0] to s[1]) }.filter { it.second.first + it.second.second > 0 }) }
        .filter { it.byGame.isNotEmpty() }
}

@Composable
fun ScoreRow(s: ScoreLine) {
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 58.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The opponent's face is a 40dp disc built from the name, avatar pack, human flag and
        // person.
        SeatFaceDisc(s.name, s.pack, s.human, 40.dp, person = s.person)
        Column(Modifier.weight(1f)) {
            AppText(
                s.name,
                fontSize = 16.5.sp,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The second line shows the ScoreLine's words at half text opacity, cut to one line.
            AppText(
                s.words,
                Modifier.padding(top = 2.dp),
                textOf(0.5f),
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun TipLine(text: String?, note: Boolean = false) {
    // A null text draws nothing and takes no space.
    if (text == null) return
    AppText(
        text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = if (note) Color(0xFFA87405) else MaterialTheme.colorScheme.onSurfaceVariant,
        style = if (note) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodyMedium,
    )
}

/** «3 победы · 1 ничья · 2 поражения». */
internal fun scoreWords(s: GameScore): String = listOf(
    "${s.won} ${ruPlural(s.won, "победа", "победы", "побед")}",
    "${s.drawn} ${ruPlural(s.drawn, "ничья", "ничьи", "ничьих")}",
    "${s.lost} ${ruPlural(s.lost, "поражение", "поражения", "поражений")}",
).joinToString(" · ")

// ─── тексты ─────────────────────────────────────────────────────────────────────

// Счёт по игроку и игре: [0] — победы, [1] — поражения; ничья (null) не считается.
private fun LinkedHashMap<Who, LinkedHashMap<String, IntArray>>.scoresOfAdd(who: Who, game: String, won: Boolean?) {
    val tally = this
    // Entries are matched by key alone rather than by full Who equality, so the name, flags and
    // avatar of the first game seen for a key are kept for later games.
    val byWho = tally.keys.firstOrNull { it.key == who.key } ?: who
    // A game's cell starts at [0, 0] even for a draw, which is why scoresOf filters out zero
    // totals afterwards.
    val cell = tally.getOrPut(byWho) { LinkedHashMap() }.getOrPut(game) { intArrayOf(0, 0) }
    when (won) { true -> cell[0]++; false -> cell[1]++; null -> Unit }
}

@Composable
private fun OpponentFaceSlot(v: GameView, settings: JsonObject, size: Dp) {
    // Passes the thinking flag of the view along to OpponentFace.
    OpponentFace(v, settings, size, v.thinking)
}

private fun TableView.firstNameOf(id: Int): CharSequence = Delegations.firstName(nameOf(id))

@Composable
private fun seatFace(asked: TableItem.Seat?, faceSeat: Int?, v: TableView, settings: JsonObject, size: Dp) {
    // An invited seat takes priority: it is drawn as a human with no avatar and its invite; with
    // neither an invite nor a face seat nothing is drawn.
    if (asked != null) SeatFaceDisc(asked.name.orEmpty(), avatar = null, human = true, size = size,
        person = asked.invited)
    else if (faceSeat != null) {
        val person = v.nameOf(faceSeat)
        // The avatar is looked up in settings only when the seat has an assistant key.
        val seatKey = v.assistantOf(faceSeat)
        SeatFaceDisc(person, seatKey?.let { Assistants.avatarByKey(settings, it) }, v.seat(faceSeat).human, size,
            person = v.seat(faceSeat).person)
    }
}

private fun goingCardDescription(w: GoingWords, semantics: SemanticsPropertyReceiver) {
    // Writes «title, who: status» as the content description, with no filtering of empty parts.
    semantics.contentDescription = "${w.title}, ${w.who}: ${w.status}"
}

// Body of the home going card: the thumbnail, the title and status lines, and the lobby cancel button.
@Composable
private fun HomeGoingCardContent(
    g: Going,
    settings: JsonObject?,
    w: GoingWords,
    onCancel: (() -> Unit)?,
) {
    Column(modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 12.dp)) {
        // The thumbnail fills the card width at a fixed 92dp height.
        GoingThumb(g, settings, Modifier.fillMaxWidth().height(92.dp))
        Row(modifier = Modifier.padding(start = 2.dp, top = 9.dp, end = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The face lambda from the words is called here with the 26dp avatar size.
            w.face(26.dp)
            Column {
                AppText(w.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                AppText(w.who, color = textOf(0.5f), fontSize = 12.5.sp, lineHeight = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The chip is shown even when the status is an empty string.
        GameChip(w.status, w.tone, Modifier.padding(start = 2.dp, top = 8.dp))
        // Only the host of a still-open table that is waiting for players may cancel it.
        val lobby = (g as? Going.Table)?.v?.takeIf { it.waiting && it.isHost() && !it.table.closed }
        // The cancel link needs both a cancel callback from the caller and a table that is
        // waiting, hosted by me and not closed.
        if (onCancel != null && lobby != null) {
            AppText(
                "Отменить стол",
                modifier = Modifier.padding(start = 2.dp, top = 6.dp).clip(RoundedCornerShape(8.dp))
                    .tapClickable(onClickLabel = "Отменить стол", onClick = onCancel),
                color = MaterialTheme.colorScheme.primary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** A 2dp dashed white ring, drawn behind the content. */
private fun DrawScope.goingThumbRing() {
    // With no centre or radius given, the circle is centred in the draw area with a radius of half
    // its smaller side; the dashes are 4dp on and 3dp off.
    drawCircle(
        Color.White.copy(alpha = 0.8f),
        style = Stroke(
            width = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
        ),
    )
}

/**
 * Green felt lighting over the whole draw area, with the light centred 45% across and 72% down.
 */
private fun DrawScope.miniFeltBackground() = feltLight(
    Felt.Green,
    Rect(Offset.Zero, size),
    cx = 0.45f, cy = 0.72f,
)

/**
 * Index 0 leans 6 degrees left and every other index leans 6 degrees right.
 */
private fun goingThumbTilt(i: Int, modifier: Modifier): Modifier =
    modifier.graphicsLayer { rotationZ = if (i == 0) -6f else 6f }

/**
 * Content of a going board game's thumb: the last replayed position in a
 * framed board, with the last played move's from and to squares marked.
 */
@Composable
private fun BoxScope.goingThumbContent(g: Going) {
    // Called only from GoingThumb for a game that is not a table, so the cast to Going.Board holds
    // there.
    val v = (g as Going.Board).v
    // A 78dp board with a 3dp frame; the last played move's from and to squares are marked, and
    // nothing is marked before the first move.
    FramedBoard(
        position = v.replay.last.board,
        draughts = v.draughts,
        modifier = Modifier.size(78.dp),
        frame = 3.dp,
        marks = BoardMarks(v.replay.played.lastOrNull()?.let { listOf(it.from, it.to) } ?: emptyList()),
    )
}

private val GoingCardShape = RoundedCornerShape(16.dp)
private val GameTileShape = RoundedCornerShape(14.dp)

// Content of the going table's mini felt: a board game, a twenty-one table, or a card table.
@Composable
private fun BoxScope.GoingThumbFelt(v: TableView, asked: TableItem.Seat?) {
    if (v.kind.board) {
        // Keyed on the table object, so the game view is rebuilt only when a new table arrives;
        // while waiting it stays null and the start position is drawn.
        val game = remember(v.table) {
            if (v.waiting) {
                null
            } else {
                // Seat 1 sees the board from Black; any other seat, or no seat, sees it from
                // White.
                v.table.asBoardGame()?.let { GameView(it, if (v.me == 1) Side.Black else Side.White) }
            }
        }
        val start = if (v.kind == TableRules.Kind.Chess) BoardPictures.chessStart else BoardPictures.draughtsStart
        val board = game?.replay?.last?.board ?: start
        // The board is faded to 55% alpha while the table waits for players.
        FramedBoard(
            board,
            v.kind == TableRules.Kind.Draughts,
            Modifier.size(78.dp).alpha(if (v.waiting) 0.55f else 1f),
            3.dp,
            marks = BoardMarks(
                game?.replay?.played?.lastOrNull()?.let { listOf(it.from, it.to) } ?: emptyList()
            ),
        )
        // The invited seat's face sits in a 30dp badge at the bottom-end corner, on a dark
        // backdrop disc.
        if (asked != null) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 8.dp, bottom = 6.dp)
                    .size(30.dp)
                    .drawBehind { askedBadgeBackdrop() },
                contentAlignment = Alignment.Center,
            ) {
                // The invited face is drawn at 60% alpha inside the badge.
                Box(Modifier.alpha(0.6f)) {
                    SeatFaceDisc(asked.name ?: "", null, true, 26.dp, invited = asked.invited)
                }
            }
        }
    } else if (v.kind == TableRules.Kind.TwentyOne) {
        Box(Modifier.size(76.dp, 60.dp)) {
            val mine = v.me?.let { v.row(it) } ?: emptyList()
            // Last dealt main card, or a seven when there is none yet.
            val main = mine.lastOrNull { it.main != null }?.main ?: 7
            // Two 34dp cards side by side at 4dp and 36dp, tilted in opposite directions.
            TableCard(
                CardFace.Main(main),
                34.dp,
                Modifier.offset(4.dp, 6.dp).graphicsLayer { mainCardLayer() },
            )
            TableCard(
                CardFace.Side("+3", DeckArt.Night),
                34.dp,
                Modifier.offset(36.dp, 6.dp).graphicsLayer { sideCardLayer() },
            )
        }
    } else {
        Box(Modifier.size(76.dp, 60.dp)) {
            // First two cards on the table, or a sample pair when it is empty.
            val shown = v.pairs.flatMap { listOfNotNull(it.a, it.d) }.take(2).ifEmpty { listOf("AS", "KH") }
            // Card k sits at 4 + 32·k dp: the first at 4dp with Night art, the second at 36dp with
            // Classic art.
            shown.forEachIndexed { k, c ->
                TableCard(
                    CardFace.Play(c, if (k == 0) DeckArt.Night else DeckArt.Classic),
                    34.dp,
                    Modifier.offset((4 + k * 32).dp, 6.dp).graphicsLayer { playCardLayer(k) },
                )
            }
        }
    }
}

// Felt content of a past table game's thumbnail: one card tilted by -6 degrees,
// a "+3" side card for twenty-one tables and an ace of spades otherwise.
@Composable
private fun BoxScope.PastThumbContent(g: Going) {
    // Called only for a non-board table from PastThumb, so the cast to Going.Table holds there.
    val face = when ((g as Going.Table).v.kind) {
        TableRules.Kind.TwentyOne -> CardFace.Side("+3", DeckArt.Night)
        else -> CardFace.Play("AS", DeckArt.Classic)
    }
    // A 22dp card tilted 6 degrees to the left.
    TableCard(face, 22.dp, Modifier.graphicsLayer { rotationZ = -6f })
}

// Semantics blocks of the past game row and the score row; they set no properties.
private fun SemanticsPropertyReceiver.pastGameRowSemantics() {}

private fun SemanticsPropertyReceiver.scoreRowSemantics() {}

// Links the type switches over Going.Board and Going.Table through
// SwitchBootstraps.typeSwitch, caching each call site or its linkage error per cell.
private class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?,
) {
    /**
     * A stored linkage error is thrown again on every call, so a failed link keeps failing the
     * same way instead of retrying.
     */
    fun get(): Any? {
        val failure = error
        if (failure != null) throw failure
        return value
    }

    companion object {
        /**
         * Five cells, all null until first use; each is written at most once.
         */
        val cells = AtomicReferenceArray<CallSiteLinkage?>(5)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            // Only the first writer fills a cell; a thread that loses the race drops its own
            // result and returns the stored one.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return checkNotNull(cells.get(cell))
        }

        /**
         * Calls the bootstrap with (lookup, name, type, labels…), so arguments[2] is the requested
         * call-site type.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                val made = bootstrap.invokeWithArguments(*arguments)
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type, or the call fails.
                if (made !is CallSite) throw ClassCastException()
                if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                return made
            } catch (e: Error) {
                throw e
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is passed through an identity handle of the class in arguments[2], so a value of
                // the wrong type fails there.
                if (
                    bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) {
                    throw BootstrapMethodError()
                }
                return MethodHandles.identity(arguments[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (e: Error) {
                throw e
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        fun failure(thrown: ReflectiveOperationException): LinkageError {
            // A cause that is already a LinkageError is returned as it is.
            val cause = thrown.cause
            if (cause is LinkageError) return cause
            // Otherwise the exception is mapped: IllegalAccessException to IllegalAccessError,
            // NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
            // NoSuchFieldError, and anything else to IncompatibleClassChangeError, keeping the
            // original cause (or the exception itself) as the cause.
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
            if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
            if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
            error.initCause(cause ?: thrown)
            return error
        }

        /**
         * Never returns: the unchecked cast lets any throwable, checked or not, be rethrown from a
         * function typed as returning RuntimeException, so callers can write throw pass(…).
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
    }
}

/**
 * Returns the index of the first label the selector matches, starting at restart: 0 for
 * Going.Board and 1 for Going.Table; per SwitchBootstraps.typeSwitch, a null selector gives −1 and
 * no match gives the label count, 2.
 */
private fun goingTypeSwitch0(selector: Any?, restart: Int): Int {
    // Cell 0 is linked on first use; a linkage error is stored in place of the call site, so later
    // calls throw the same error.
    val linked = CallSiteLinkage.cells.get(0) ?: try {
        CallSiteLinkage.keep(
            0,
            CallSiteLinkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), Going.Board::class.java, Going.Table::class.java),
            null,
        )
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(0, null, e)
    }
    try {
        // The call-site target has the shape (Object, int) → int from typeSwitchType.
        return (linked.get() as CallSite).target.invokeExact(selector, restart) as Int
    } catch (thrown: Throwable) {
        // Any throwable from the target is rethrown unchanged through pass.
        throw CallSiteLinkage.pass<Throwable>(thrown)
    }
}

private fun typeSwitchBootstrap(): MethodHandle {
    // Cell 1 caches the static typeSwitch handle; reflective lookup failures are turned into
    // linkage errors by failure before being stored.
    val linked = CallSiteLinkage.cells.get(1) ?: try {
        CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()), null)
    } catch (e: ReflectiveOperationException) {
        CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e))
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(1, null, e)
    }
    return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType {
    // (Lookup, String, MethodType, Object[]) → CallSite, the signature SwitchBootstraps.typeSwitch
    // is looked up by.
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java, Array<Any>::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
}

private fun typeSwitchType(): MethodType {
    // (Object, int) → int: the selector and the restart index in, the matched label index out.
    val parameters = arrayOf<Class<*>>(Any::class.java, Integer.TYPE)
    return MethodType.methodType(Integer.TYPE, parameters)
}

/**
 * Same as goingTypeSwitch0 but on cell 2, so this switch has its own call site and its own stored
 * error.
 */
private fun goingTypeSwitch1(selector: Any?, restart: Int): Int {
    val linked = CallSiteLinkage.cells.get(2) ?: try {
        CallSiteLinkage.keep(
            2,
            CallSiteLinkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), Going.Board::class.java, Going.Table::class.java),
            null,
        )
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(2, null, e)
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(selector, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
    }
}

/**
 * Same as goingTypeSwitch0 but on cell 3.
 */
private fun goingTypeSwitch2(selector: Any?, restart: Int): Int {
    val linked = CallSiteLinkage.cells.get(3) ?: try {
        CallSiteLinkage.keep(
            3,
            CallSiteLinkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), Going.Board::class.java, Going.Table::class.java),
            null,
        )
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(3, null, e)
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(selector, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
    }
}

/**
 * Same as goingTypeSwitch0 but on cell 4.
 */
private fun goingTypeSwitch3(selector: Any?, restart: Int): Int {
    val linked = CallSiteLinkage.cells.get(4) ?: try {
        CallSiteLinkage.keep(
            4,
            CallSiteLinkage.site(typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", typeSwitchType(), Going.Board::class.java, Going.Table::class.java),
            null,
        )
    } catch (e: LinkageError) {
        CallSiteLinkage.keep(4, null, e)
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(selector, restart) as Int
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
    }
}

/** The dark disc behind the asked seat's face on a table thumbnail. */
private fun DrawScope.askedBadgeBackdrop() = drawCircle(Color(0xFF101014).copy(alpha = 0.6f))

/** Tilts of the two sample cards on a table thumbnail: the first leans left, the second right. */
private fun GraphicsLayerScope.mainCardLayer() { rotationZ = -6f }

private fun GraphicsLayerScope.sideCardLayer() { rotationZ = 6f }

/**
 * Card 0 leans left by 6 degrees, and every later card leans right by 6 degrees.
 */
private fun GraphicsLayerScope.playCardLayer(k: Int) { rotationZ = if (k == 0) -6f else 6f }

/** A face for the home card: the assistant's picture [avatar], else the seat's initial. */
@Composable
private fun AvatarImage(avatar: String?, settings: JsonObject?, name: String?, size: Dp) =
    SeatFaceDisc(name.orEmpty(), avatar, avatar == null, size)
