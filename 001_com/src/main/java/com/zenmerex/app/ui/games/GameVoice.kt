package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameSay
import com.zenmerex.app.ui.BarHint

/**
 * Voice state and tap/speaking hooks passed down the game views.
 */
class GameVoice(
  val gameId: String,
  val available: Boolean,
  val on: Boolean,
  val speaking: String?,
  val toggle: () -> Unit,
  /** Invoked with the tapped line. */
  val tapLine: (VoiceLine) -> Unit,
  val hint: BarHint?,
  val clearHint: () -> Unit,
) {
  val tap: (GameSay) -> Unit = { s -> tapLine(VoiceLine(keyOf(gameId, s), s.text)) }
  fun speaking(s: GameSay?) = s != null && speaking == keyOf(gameId, s)
  fun speaking(l: VoiceLine?) = l != null && speaking == l.key
  companion object {
    /**
     * The key joins game id, side key, ply and at, so the same text from another side, ply or
     * moment gets its own key.
     */
    fun keyOf(gameId: String, s: GameSay) = "game:$gameId:${s.side.key}:${s.ply}:${s.at}"
  }
}
