package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.GameView

/** Что показать на экране конца партии. [sayFace] — необязательная замена
 *  [face] для реплики; без неё берётся [face].
 */
class EndFace(
    val title: String,
    val line: String,
    val outcome: GameView.Outcome?,
    val iResigned: Boolean,
    val opponentName: String,
    val say: VoiceLine?,
    val face: @Composable (Dp, AssistantAvatars.Mood, String?, Boolean) -> Unit,
    val extra: @Composable (() -> Unit)? = null,
    val crown: Boolean = false,
    val sayFace: (@Composable (Dp) -> Unit)? = null,
)
