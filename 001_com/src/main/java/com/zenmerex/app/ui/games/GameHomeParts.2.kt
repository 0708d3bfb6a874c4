package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.CardSurface
import kotlinx.serialization.json.JsonObject

private fun agoWords(ms: Long): String {
    // Anything under a minute shows as "1 мин" rather than "0 мин". Integer division truncates, so
    // 119 minutes reads "1 ч" and 2 900 minutes reads "2" days.
    val min = (ms / 60_000).coerceAtLeast(1)
    return when {
        min < 60 -> "$min мин"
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
            val v = g.v
            GoingWords(
                title = v.game.kind.title,
                who = Delegations.firstName(v.opponentName),
                avatar = { size -> AvatarImage(v.avatar, settings, v.opponentName, size) },
                turnText = when {
                    // Order sets priority: a pending draw offer outranks "Ваш ход", so both can be
                    // true and the offer still shows.
                    v.drawToMe -> "Предлагает ничью"
                    v.myTurn -> "Ваш ход"
                    v.thinking -> "Думает…"
                    else -> "Ход ${Delegations.genitive(Delegations.firstName(v.opponentName))}"
                },
                chip = if (v.myTurn || v.drawToMe) ChipTone.Wait else ChipTone.Draw,
            )
        }
        is Going.Table -> {
            val v = g.v
            val foe = v.opponent
            // кого вызвали и ещё ждём за столом
            val asked = v.table.seats.firstOrNull { it.pending && it.invited != null }
            GoingWords(
                title = v.kind.title,
                who = when {
                    asked != null -> Delegations.firstName(asked.name ?: "друг")
                    // >2 за столом — имена остальных через запятую
                    v.n > 2 -> v.others.joinToString(", ") { v.nameOf(it) }
                    foe != null -> Delegations.firstName(v.nameOf(foe))
                    else -> ""
                },
                // лицо для аватара: приглашённый (кого ждём) важнее текущего соперника
                avatar = { size -> AvatarImage(null, settings, asked?.name ?: foe?.let { v.nameOf(it) }, size) },
                turnText = when {
                    // A pending invitee takes precedence over the seat count, so the chip names
                    // who is awaited.
                    v.waiting && asked != null -> {
                        // Elapsed time counts from the last reminder, or else from the invite.
                        // With neither, it is zero and shows as "1 мин". Example: an invite 7.5
                        // minutes ago gives 450 000 ms, shown as "7 мин".
                        val s = ((now - (asked.remindedAt ?: asked.invitedAt ?: now)) / 60_000).coerceAtLeast(1)
                        "Ждём ${Delegations.genitive(Delegations.firstName(asked.name ?: "друга"))} · $s мин"
                    }
                    v.waiting -> "Ждём игроков · ${v.seatedCount} из ${v.n}"
                    v.myTurn -> "Ваш ход"
                    v.dealing -> "Раздаём"
                    v.turn != null -> {
                        val s = now - v.table.waitingSince
                        // The elapsed wait is appended only after a full hour. Before that, the
                        // chip names only whose turn it is.
                        val ago = if (s >= 60 * 60_000) " · ${agoWords(s)}" else ""
                        "Ход ${Delegations.genitive(Delegations.firstName(v.nameOf(v.turn!!)))}$ago"
                    }
                    else -> ""
                },
                // ожидание игроков или свой ход — тон Wait, иначе Draw
                chip = if (v.waiting || v.myTurn) ChipTone.Wait else ChipTone.Draw,
            )
        }
    }

/** Карточка идущей партии на главной шириной 176 dp */
@Composable
fun HomeGoingCard(g: Going, settings: kotlinx.serialization.json.JsonObject?, onCancel: (() -> Unit)? = null, onClick: () -> Unit) {
    // The time is read once per composition, so every elapsed figure on the card uses the same
    // instant. The text changes only when the card recomposes.
    val now = System.currentTimeMillis()
    val w = wordsOf(g, settings, now)
    CardSurface(
        Modifier.width(176.dp).semantics {
            // проговорить партию целиком
            contentDescription = listOf(w.title, w.who, w.turnText).filter { it.isNotEmpty() }.joinToString(", ")
        },
        RoundedCornerShape(22.dp), onClick = onClick,
    ) {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Board kinds not listed show the dice mark, and table kinds not listed show the
                // numbers mark.
                KindMark(when (g) { is Going.Board -> when (g.v.game.kind) {
                    GameKind.CHESS -> GameMark.Chess; GameKind.CHECKERS -> GameMark.Checkers
                    GameKind.BACKGAMMON -> GameMark.Backgammon; GameKind.DURAK -> GameMark.Durak; else -> GameMark.Dice
                }; is Going.Table -> when (g.v.kind) {
                    GameKind.DICE -> GameMark.Dice; GameKind.CARDS_MODERN -> GameMark.Cards; else -> GameMark.Numbers
                } }, size = 28)
                Spacer(Modifier.weight(1f))
                Text(w.title, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                w.avatar(24.dp)
                Column(Modifier.weight(1f)) {
                    Text(w.who, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // With no turn text, no empty chip is drawn.
                    if (w.turnText.isNotEmpty()) Chip(w.turnText, tone = w.chip)
                }
            }
            onCancel?.let { cx ->
                Text("Отменить", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 4.dp).hintClick(
                        "Отменить партию",
                        onClick = cx,
                    ))
            }
        }
    }
}
