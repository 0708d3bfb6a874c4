package com.zenmerex.app.ui.games

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.GameView
import kotlinx.serialization.json.JsonObject

/** Builds the end face for a finished game, with the opponent's closing line when there is one. */
fun endFaceOf(view: GameView, settings: JsonObject?): EndFace = EndFace(
    view.resultTitle(),
    view.resultLine(),
    view.outcome,
    view.iResigned,
    view.opponentName,
    view.endSay?.let { VoiceLine(GameVoice.keyOf(view.game.id, it), it.text) },
    { size, mood, pose, speaking -> view.game.outroFace(size, mood, pose, speaking, settings) },
)

/** The avatar's mood and pose for a finished game. */
fun endMood(view: GameView): Pair<AssistantAvatars.Mood, String?> =
    endMood(view.outcome, view.iResigned)

/** The avatar's mood and pose for a finished game's outcome. */
fun endMood(outcome: GameView.Outcome?, iResigned: Boolean): Pair<AssistantAvatars.Mood, String?> = when {
    // Checked first, so a resignation shows surprise whatever the outcome says, including a won or
    // drawn one.
    iResigned -> AssistantAvatars.Mood.Neutral to "surprised"
    // Won maps to Caring and Lost to Happy, so the avatar's mood does not echo the outcome word;
    // swapping these changes which result draws the happy face.
    outcome == GameView.Outcome.Won -> AssistantAvatars.Mood.Caring to null
    outcome == GameView.Outcome.Lost -> AssistantAvatars.Mood.Happy to null
    outcome == GameView.Outcome.Drawn -> AssistantAvatars.Mood.Irony to null
    else -> AssistantAvatars.Mood.Neutral to null
}

/** Warm behind a win, cool behind a draw; the theme's primary colour otherwise. */
@Composable
fun endGlow(outcome: GameView.Outcome?): Color = when (outcome) {
    GameView.Outcome.Won -> Color(0xFFF2B33D)   // amber
    GameView.Outcome.Drawn -> Color(0xFF5BB2F0) // light blue
    else -> MaterialTheme.colorScheme.primary
}
