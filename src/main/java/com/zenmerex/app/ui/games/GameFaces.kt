/*
 * Faces and short status words for the games UI. OpponentFace and outroFace each pick a player and
 * a mood and both draw through PlayerFace. PlayerFace shows the assistant's avatar from the
 * account settings for an assistant player, and SeatFaceDisc with the name otherwise. The word
 * helpers turn a game's or a table's state into one piece of text.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.ui.games.tables.SeatFaceDisc
import kotlinx.serialization.json.JsonObject

/**
 * The opponent's face in a game: the assistant's picture in [mood] (thinking while [thinking]) and
 * [pose], or the friend's avatar; ringed while the opponent is [speaking].
 */
@Composable
fun OpponentFace(
    view: GameView,
    settings: JsonObject?,
    size: Dp,
    thinking: Boolean = false,
    mood: AssistantAvatars.Mood? = null,
    pose: String? = null,
    speaking: Boolean = false,
) = PlayerFace(view.opponent, view.opponentName, settings, size,
    mood ?: if (thinking) AssistantAvatars.Mood.Thinking else AssistantAvatars.Mood.Neutral, pose, speaking)

/** The face shown at the end of a game: the assistant's when one plays, else the black side's. */
@Composable
fun GameItem.outroFace(size: Dp, mood: AssistantAvatars.Mood, pose: String?, speaking: Boolean, settings: JsonObject?) {
    // Falls back to the black side when no assistant plays; the name falls back according to
    // whether that player is an assistant.
    val p = assistant ?: black
    PlayerFace(p, p.name ?: if (p.isAssistant) "Ассистент" else "Соперник", settings, size, mood, pose, speaking)
}

@Composable
private fun PlayerFace(
    p: GamePlayer, name: String, settings: JsonObject?, size: Dp,
    mood: AssistantAvatars.Mood, pose: String?, speaking: Boolean,
) {
    // A speaking player gets a 2dp ring drawn round the face.
    Box(
        if (speaking) Modifier.border(2.dp, Color(0xFFF2C14E), CircleShape) else Modifier,
        contentAlignment = Alignment.Center,
    ) {
        val key = p.assistant
        // The avatar needs both the assistant flag and a key; an assistant without a key gets the
        // disc, like a friend.
        if (p.isAssistant && key != null) {
            com.zenmerex.app.ui.assistants.AssistantAvatar(name, Assistants.avatarByKey(settings, key), size, mood = mood, pose = pose)
        } else SeatFaceDisc(name, null, true, size)
    }
}

/** A game's state in a word, when it is neither over nor the own turn nor the assistant thinking. */
internal fun GameView.statusWord(): String = when {
    // A stopped game is reported before a draw offer when both hold.
    stuck != null -> "Партия остановлена"
    drawToMe -> "Предлагает ничью"
    else -> "Ход ${Delegations.genitive(Delegations.firstName(opponentName))}"
}

/** A finished table's result for the own seat in a word; null while it is not over. */
internal fun tableResultWord(v: TableView): String? = when (v.outcome) {
    // Only a finished table has an outcome.
    TableView.Outcome.Won -> "Победа"
    TableView.Outcome.Lost -> "Поражение"
    TableView.Outcome.Drawn -> "Ничья"
    TableView.Outcome.Cancelled -> "Отменена"
    null -> null
}

/** A table's state in a line, as the table's page heads it. */
internal fun tableStatus(v: TableView): String = v.status(null).first
