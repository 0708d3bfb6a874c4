/*
 * Wraps a GameItem for display from one side's point of view, or an observer's when me is null.
 * Replay, stuck, end and turn are computed once at construction, in declaration order, because
 * each later value reads the earlier ones. The getters re-read game on every access. Draw,
 * taken-piece and result texts all derive from end, replay and me.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.model.Delegations

/**
 * Партия в удобном для показа виде: [Replay] считается один раз при создании.
 */
class GameView(
    val game: GameItem,
    /** За кого смотрят: своя сторона или просто наблюдение. */
    val me: Side? = game.humanSide,
) {
    /**
     * Replays the whole move chain once, so every later use reads this same snapshot.
     */
    val replay: Replay = game.replay()

    // Код причины, по которой партию нельзя продолжить по доске.
    val stuck: String? = game.unplayable(replay)?.code

    /** Итог партии: сначала записанный результат, иначе — по доске. */
    val end: GameEnd? = game.result?.let { GameEnd(it.winner, it.reason) } ?: replay.end

    /**
     * Reflects a recorded result as well as an end reached on the board.
     */
    val over: Boolean get() = end != null

    /** Чей сейчас ход; null, если партия окончена или застряла. */
    val turn: Side? = if (end == null && stuck == null) replay.last.turn else null

    /**
     * Always false for an observer, because me is null.
     */
    val myTurn: Boolean get() = me != null && turn == me
    val assistantSide: Side? get() = game.assistantSide
    /**
     * True while the side to move is the assistant's side.
     */
    val thinking: Boolean get() = turn != null && turn == assistantSide

    /**
     * An observer has no other side, so Black's player is shown.
     */
    val opponent: GamePlayer
        get() = me?.let { game.player(it.other) } ?: game.black

    val opponentName: String
        get() = opponent.name ?: if (opponent.isAssistant) "Ассистент" else "Соперник"

    /** Последняя реплика соперника; после конца партии — итоговая. */
    val lastSay: GameSay?
        get() = if (over) endSay else game.says.lastOrNull { it.side != me }

    val endSay: GameSay?
        get() = game.says.lastOrNull { it.side != me && it.afterEnd(game.result) }

    /** Реплики, сказанные до конца партии. */
    val playSays: List<GameSay>
        get() = game.says.filter { !it.afterEnd(game.result) }

    /**
     * A pending offer from the other side counts only while the game is not over.
     */
    val drawToMe: Boolean get() = !over && me != null && game.drawOffer?.side == me.other
    val drawFromMe: Boolean get() = !over && me != null && game.drawOffer?.side == me

    /**
     * Counts full moves from played half-moves: 0 played gives 1, and 3 played gives 2.
     */
    val moveNumber: Int get() = replay.played.size / 2 + 1
    val draughts: Boolean get() = game.kind == GameKind.Draughts

    /** Что взял [by]: разница фигур соперника между начальной и текущей позицией. */
    fun taken(by: Side): List<Char> {
        val start = replay.positions.first().board
        val now = replay.last.board
        // In draughts, pieces are matched by their lowercase colour letter; in chess, uppercase
        // pieces are the ones Black takes.
        val theirs = { c: Char ->
            c != '.' && (if (draughts) c.lowercaseChar() == (if (by == Side.White) 'b' else 'w') else c.isUpperCase() == (by == Side.Black))
        }
        if (draughts) {
            // A negative difference is clamped to zero.
            val count = (start.count(theirs) - now.count(theirs)).coerceAtLeast(0)
            return List(count) { if (by == Side.White) 'b' else 'w' }
        }
        // Taken chess pieces are listed queen first and pawns last; White's captures use the
        // lowercase letters.
        val order = "QRBNP"
        val out = mutableListOf<Char>()
        for (piece in order) {
            val c = if (by == Side.White) piece.lowercaseChar() else piece
            // Counts missing pieces per letter: 8 'p' at the start and 6 now give two 'p'.
            val got = (start.count { it == c } - now.count { it == c }).coerceAtLeast(0)
            repeat(got) { out += c }
        }
        return out
    }

    /** Заголовок итога от лица пользователя. */
    fun resultTitle(): String {
        val end = end ?: return ""
        return when {
            end.winner == null -> "Ничья"
            end.winner == me -> "Вы победили!"
            // For an observer, the winner's name is put in the genitive, or "белых"/"чёрных" is
            // used when the name is null.
            me == null -> "Победа ${game.player(end.winner).name?.let { Delegations.genitive(it) } ?: if (end.winner == Side.White) "белых" else "чёрных"}"
            else -> "Победа ${Delegations.genitive(opponentName)}"
        }
    }

    enum class Outcome { Won, Lost, Drawn }
    val outcome: Outcome?
        get() = end?.let { if (it.winner == null) Outcome.Drawn else if (it.winner == me) Outcome.Won else Outcome.Lost }

    /** Сдался ли пользователь. */
    val iResigned: Boolean
        get() = end != null && end!!.reason == "resign" && me != null && end!!.winner == me.other

    fun resultLine(): String {
        val end = end ?: return ""
        // Номер хода, на котором партия закончилась.
        val ended = game.result?.ply ?: replay.played.size
        // Converts half-moves to a move number: half-move 5 gives move 3, and 0 is raised to 1.
        val move = ((ended + 1) / 2).coerceAtLeast(1)
        return when (end.reason) {
            "resign" -> if (me == null) "Сдача · $move-й ход" else if (end.winner == me) "${opponentName} сдаётся · $move-й ход" else "Вы сдались · $move-й ход"
            "checkmate" -> "Мат на $move-м ходу"
            "stalemate" -> "Пат · $move-й ход"
            "no-pieces" -> "Не осталось шашек · $move-й ход"
            "no-moves" -> "Некуда ходить · $move-й ход"
            "material" -> "Мата не поставить · $move-й ход"
            "agreement" -> "По согласию · $move-й ход"
            "fifty" -> "50 ходов без взятий"
            "threefold" -> "Позиция повторилась трижды"
            "kings-only" -> "15 ходов одними дамками"
            else -> "$move-й ход"
        }
    }

    fun myResult(): String? = end?.let { e ->
        when {
            e.winner == null -> "Ничья"
            e.winner == me -> "Победа"
            else -> "Поражение"
        }
    }
}
