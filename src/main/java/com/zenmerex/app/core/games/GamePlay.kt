package com.zenmerex.app.core.games

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import java.util.Locale
import java.util.UUID

/**
 * Plays a game with the computer: creates and changes games in the store and tells the assistant's
 * machine when it should look at a game.
 *
 *  - [TURN_RPC] is the signal sent to the assistant's machine, with the payload `{"gameId": "…"}`.
 *  - [GUEST_RPC] and [LINKS_RPC] are the names of the other game RPCs.
 */
object GamePlay {

  const val TURN_RPC = "zenmerex.games.turn"

  const val GUEST_RPC = "zenmerex.games.guest"

  const val LINKS_RPC = "zenmerex.games.links"

  /**
   * Starts a game: stores it with the human's name on the chosen [side] and the assistant on the other,
   * then tells the assistant in the background.
   *
   * @return the id of the new game
   */
  suspend fun begin(
    client: HappierClient,
    kind: GameKind,
    assistant: GamePlayer,
    side: Side,
    chat: String? = null,
  ): String {
    val me = GamePlayer.human(client.me.value?.firstName)
    // Locale.ROOT keeps the lowercasing independent of the device language.
    val id = UUID.randomUUID().toString().lowercase(Locale.ROOT)
    val white = if (side == Side.White) me else assistant
    val black = if (side == Side.White) assistant else me
    val game = GameItem.new(id, kind, white, black, System.currentTimeMillis(), chat)
    // The game is stored before the background task starts, because tellAssistant reads it back by
    // id and returns if it is missing.
    client.games.create(game)
    // A game that has just begun is told to the assistant whoever moves first.
    client.games.inBackground { tellAssistant(client, id, begun = true) }
    return id
  }

  /**
   * Changes a game in the store and, when the change is done, tells the assistant's computer about it.
   */
  suspend fun change(client: HappierClient, id: String, transform: (GameItem) -> GameChange): GameChange {
    val result = client.games.change(id, transform)
    // Only a Done result tells the assistant; any other result is returned untouched.
    if (result is GameChange.Done) client.games.inBackground { tellAssistant(client, id) }
    return result
  }

  /**
   * Tells the assistant's computer where a game stands: sends the game, counts the achievements of a
   * finished game and signals the assistant's machine. Failures are logged, not thrown.
   */
  suspend fun tellAssistant(client: HappierClient, id: String, begun: Boolean = false) {
    val game = client.games.game(id) ?: return
    // A game with no assistant side is never sent or signalled.
    val side = game.assistantSide ?: return
    val replay = game.replay()
    val proposed = game.drawOffer
    // Only a finished game, a new one, or one where the assistant has to move or answer a draw offer.
    val mustTell =
      game.over ||
        begun ||
        (replay.end == null &&
          game.unplayable(replay) == null &&
          (replay.last.turn == side || (proposed != null && proposed.side != side)))
    if (!mustTell) return
    // A send that returns false or throws stops everything else, so achievements are not counted
    // and no signal goes out.
    if (!runCatching { client.games.send(id) }.getOrDefault(false)) return
    if (game.over) runCatching { client.countAchievements() }.onFailure { AppLog.w("Games", "the achievements of $id were not counted", it) }
    // The machine is the part of the assistant id before the first '/'; a blank or missing part
    // ends here, after the game was already sent.
    val machine = game.player(side).assistant?.substringBefore('/')?.ifBlank { null } ?: return
    runCatching {
      client.machineRpc(machine, TURN_RPC, jsonOf("gameId" to id), 15_000L)
    }.onFailure { AppLog.w("Games", "the computer of the game $id was not told; it looks itself in a few minutes", it) }
  }

}
