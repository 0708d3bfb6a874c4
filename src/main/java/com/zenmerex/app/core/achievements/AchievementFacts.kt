package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.GamePlayer
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.plans.PlanItem

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.serialization.json.JsonArray

/**
 * Derives achievement facts from the app's records: a progress value per fact
 * and the moments at which each step of it was reached.
 */
object AchievementFacts {

    // Fact ids.
    const val GAMES = "games.finished"
    const val WIN_DRAUGHTS = "games.won.draughts"
    const val WIN_CHESS = "games.won.chess"
    const val WIN_STRONG = "games.won.strong"
    const val WIN_STREAK = "games.won.streak"
    const val REVENGE = "games.revenge"
    const val ROUT = "games.rout"
    const val RESIGNED = "games.resigned"
    const val WIN_21 = "games.won.twentyone"
    const val DRY_21 = "games.twentyone.dry"
    const val COMEBACK_21 = "games.twentyone.comeback"
    const val WIN_DURAK = "games.won.durak"
    const val BIG_DURAK = "games.durak.big"
    const val WIN_TRANSFER = "games.won.transfer"
    const val EPAULETS = "games.durak.epaulets"
    const val ASSISTANTS = "assistants"
    const val ASSISTANT_DAYS = "assistants.days"
    const val GROUPS = "groups"
    const val TALKS = "talks"
    const val SCREENS = "screens"
    const val MOVIES = "movies.rated"
    const val POMODOROS = "pomodoros"
    const val PLANS_DONE = "plans.done"
    const val MEMORIES = "memories"
    const val DAYS = "days.streak"

    /** Pieces the human must still have on the board for a draughts win to count as a rout. */
    const val ROUT_PIECES = 10
    const val DAY_MS = 86_400_000L

    // Recorded-event marker keys.
    const val MARK_TALK = "talk"
    const val MARK_SCREEN = "screen"
    const val MARK_MEMORY = "memory"

    data class AssistantSeen(val key: String, val createdAt: Long)

    /** One reached step of a fact. */
    data class Reach(val at: Long, val ref: String? = null, val assistant: String? = null)

    data class Fact(val progress: Int, val steps: List<Reach>) {
        /** The step at which [goal] was reached, if it was. */
        fun reached(goal: Int): Reach? = steps.getOrNull(goal - 1)

        companion object {
            val NONE = Fact(0, emptyList())

            fun count(steps: List<Reach>) = Fact(steps.size, steps)
        }
    }

    /**
     * Every input is optional: a `null` source leaves its facts out of the result.
     */
    data class Inputs(
        val state: AchievementState,
        val now: Long,
        val games: List<GameItem>? = null,
        val tables: List<TableItem>? = null,
        val assistants: List<AssistantSeen>? = null,
        val groups: List<Long>? = null,
        val movies: List<MovieItem>? = null,
        val plans: List<PlanItem>? = null,
    )

    // ── aggregation ──────────────────────────────────────────────────────────

    fun of(i: Inputs): Map<String, Fact> {
        val out = mutableMapOf<String, Fact>()
        /**
         * Tables are read only when games are given; a null games list drops them too.
         */
        i.games?.let { out.putAll(games(it, i.tables.orEmpty())) }
        /**
         * An empty list leaves the assistant facts out, the same as null.
         */
        i.assistants?.takeIf { it.isNotEmpty() }?.let { list ->
            val sorted = list.sortedBy { it.createdAt }
            out[ASSISTANTS] = Fact.count(sorted.map { Reach(it.createdAt, assistant = it.key) })
            // Whole days since the earliest assistant appeared, capped at 400.
            val first = sorted.first()
            // This is floored to whole days. For example, 3.5 days gives 3, with steps at
            // first+1d, first+2d and first+3d. A `now` earlier than the first assistant gives 0.
            val days = ((i.now - first.createdAt) / DAY_MS).toInt().coerceIn(0, 400)
            out[ASSISTANT_DAYS] = Fact(
                days,
                (1..days).map { Reach(first.createdAt + it * DAY_MS, assistant = first.key) },
            )
        }
        i.groups?.let { ids -> out[GROUPS] = Fact.count(ids.sorted().map { Reach(it) }) }
        i.movies?.let { list ->
            // A movie counts once it is rated or marked seen.
            val rated = list
                .filter { it.rating != null || it.state.seen }
                .sortedBy { it.updatedAt }
            out[MOVIES] = Fact.count(rated.map { Reach(it.updatedAt, ref = "movie:${it.id}") })
        }
        i.plans?.let { list ->
            // Plans marked done without a `doneAt` fall back to `updatedAt`.
            val done = list.mapNotNull { p ->
                val tick = p.doneAt
                    ?: p.takeIf { it.done || it.doneDates.isNotEmpty() }?.updatedAt
                // Plans that are not done and have no done dates and no `doneAt` are dropped.
                tick?.let { it to p }
            }.sortedBy { it.first }
            out[PLANS_DONE] = Fact.count(done.map { Reach(it.first, ref = "plan:${it.second.id}") })
        }
        /**
         * Pomodoros, days and marks come from the state, so they are always in the result.
         */
        out[POMODOROS] = Fact.count(i.state.pomodoros.entries.sortedBy { it.value }
            .map { Reach(it.value, ref = "pomodoro:${it.key}") })
        out[DAYS] = days(i.state.days, i.now)
        listOf(MARK_TALK to TALKS, MARK_SCREEN to SCREENS, MARK_MEMORY to MEMORIES).forEach { (m, id) ->
            out[id] = i.state.marks[m]?.let { Fact.count(listOf(Reach(it.at, it.ref, it.assistant))) } ?: Fact.NONE
        }
        return out
    }

    /**
     * Run of consecutive active days, judged by calendar dates. Steps mark when
     * each longer run was first reached; progress is the current run.
     */
    fun days(days: Map<String, Long>, now: Long): Fact {
        val dates = days.entries.mapNotNull { (d, at) ->
            runCatching { LocalDate.parse(d) }.getOrNull()?.let { it to at }
        }.sortedBy { it.first.toEpochDay() }
        var best = 0
        val steps = mutableListOf<Reach>()
        var run = 0
        var prev: Long? = null
        for ((date, at) in dates) {
            val e = date.toEpochDay()
            // A gap of more than one day, or a repeated date, restarts the run at 1.
            run = if (prev != null && e == prev + 1) run + 1 else 1
            prev = e
            if (run > best) {
                best = run
                steps += Reach(at)
            }
        }
        val today = dayOf(now).toEpochDay()
        // The run is still current if its last day was today or yesterday.
        val current = if (prev != null && (prev == today || prev == today - 1)) run else 0
        return Fact(current, steps)
    }

    fun dayOf(ms: Long): LocalDate =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

    // ── games ────────────────────────────────────────────────────────────────

    /** One game a human played. `won`/`lost`/`strong` are facts about the human's seat. */
    private data class Ended(
        val at: Long,
        val ref: String,
        val assistant: String?,
        val won: Boolean,
        val lost: Boolean,
        val resigned: Boolean,
        val strong: Boolean,
        val draughts: Boolean = false,
        val chess: Boolean = false,
        val rout: Boolean = false,
        /** The room it came from, if any. */
        val table: TableItem? = null,
    )

    private fun endedGame(g: GameItem): Ended {
        // The caller must pass only items with a result, a human side and an assistant. These
        // non-null assertions throw otherwise.
        val r = g.result!!
        val h = g.humanSide!!
        // A null winner means a draw, which is neither won nor lost.
        val won = r.winner == h
        return Ended(
            at = r.at,
            ref = "game:${g.id}",
            assistant = g.assistant!!.assistant,
            won = won,
            lost = r.winner != null && !won,
            resigned = won && r.reason == "resign",
            strong = strongPlayer(g.player(h.other)),
            draughts = g.kind == GameKind.Draughts,
            chess = g.kind == GameKind.Chess,
            rout = g.kind == GameKind.Draughts && won && piecesOf(g, h) >= ROUT_PIECES,
        )
    }

    private fun endedTable(t: TableItem): Ended? {
        // Cancelled rooms don't count.
        if (t.cancelled) return null
        val r = t.result ?: return null
        val me = t.humanSeat ?: return null
        val assistants = t.seats.filter { it.kind == "assistant" }
        // Rooms with no assistant seat are ignored.
        if (assistants.isEmpty()) return null // only games against an assistant count
        // A human who left always counts as a loser, even when listed among the winners. A draw is
        // never a win.
        val left = t.seats[me].left != null
        val won = !left && !r.draw && me in r.winners
        val lost = left || me in r.losers
        // Every assistant seat in the room must be strong, not only the opponent's.
        val strong = assistants.all { seat ->
            val models = (seat.json["models"] as? JsonArray)?.mapNotNull { it.str } ?: emptyList()
            models.isNotEmpty() && models.all(::strongModel)
        }
        // The opponent is the single assistant seat on the human's side: one
        // with the same person, or a host's one when the human is not a guest.
        val guest = t.seats[me].person != null && !t.seats[me].host
        // With zero or several matching seats this is null, so the game is not tied to an opponent
        // and takes no part in revenge.
        val own = assistants.filter { if (it.person == null) !guest else it.person == t.seats[me].person }.singleOrNull()?.assistant
        // The board is only rebuilt for draughts wins, the only case where a rout can count.
        val board = if (t.kind == TableRules.Kind.Draughts && won) t.asBoardGameOf(me) else null
        // Seat 0 plays White; every other seat is treated as Black.
        val mySide = if (me == 0) Side.White else Side.Black
        return Ended(
            at = r.at,
            ref = "game:${t.id}",
            assistant = own,
            won = won,
            lost = lost,
            // Only counts when every loser was an assistant.
            resigned = won && r.reason == "resign" &&
                r.losers.all { t.seats[it].kind == "assistant" },
            strong = strong,
            draughts = t.kind == TableRules.Kind.Draughts,
            chess = t.kind == TableRules.Kind.Chess,
            rout = board != null && piecesOf(board, mySide) >= ROUT_PIECES,
            table = t,
        )
    }

    /** Game facts across finished board games and table rooms, oldest first. */
    private fun games(all: List<GameItem>, tables: List<TableItem>): Map<String, Fact> {
        val ended = (
            all.filter { it.result != null && it.humanSide != null && it.assistant != null }
                .map(::endedGame) + tables.mapNotNull(::endedTable)
            ).sortedBy { it.at }
        val played = mutableListOf<Reach>()
        val draughts = mutableListOf<Reach>()
        val chess = mutableListOf<Reach>()
        val strong = mutableListOf<Reach>()
        val streak = mutableListOf<Reach>()
        var best = 0
        val revenge = mutableListOf<Reach>()
        val rout = mutableListOf<Reach>()
        val resigned = mutableListOf<Reach>()
        val perTable = mutableMapOf<String, MutableList<Reach>>()

        var run = 0
        // Revenge is against a specific opponent.
        val lastByOpponent = mutableMapOf<String, Boolean?>()
        for (g in ended) {
            val step = Reach(g.at, ref = g.ref, assistant = g.assistant)
            played += step
            if (g.won) {
                if (g.draughts) draughts += step
                if (g.chess) chess += step
                if (g.strong) strong += step
                if (g.assistant != null && lastByOpponent[g.assistant] == false) revenge += step
                if (g.rout) rout += step
                if (g.resigned) resigned += step

                run += 1
                if (run > best) {
                    best = run
                    streak += step
                }
            } else {
                run = 0
            }
            g.table?.let { t ->
                tableFacts(t, g).forEach { perTable.getOrPut(it) { mutableListOf() } += step }
            }
            if (g.assistant != null) {
                // A draw stores null, so revenge needs a loss as the very last result against that
                // assistant; a draw in between cancels it.
                lastByOpponent[g.assistant] = when {
                    g.won -> true
                    g.lost -> false
                    else -> null
                }
            }
        }
        // The streak's progress is the run still open at the newest game, while its steps mark
        // each time a new best run was first reached. For W W L W, progress is 1 and there are two
        // steps.
        return mapOf(
            GAMES to Fact.count(played),
            WIN_DRAUGHTS to Fact.count(draughts),
            WIN_CHESS to Fact.count(chess),
            WIN_STRONG to Fact.count(strong),
            WIN_STREAK to Fact(run, streak),
            REVENGE to Fact.count(revenge),
            ROUT to Fact.count(rout),
            RESIGNED to Fact.count(resigned),
        ) + listOf(
            WIN_21, DRY_21, COMEBACK_21, WIN_DURAK, BIG_DURAK, WIN_TRANSFER, EPAULETS,
        ).associateWith { Fact.count(perTable[it].orEmpty()) }
    }

    /** The medals a finished room hands out, read off the table itself. */
    private fun tableFacts(t: TableItem, g: Ended): List<String> {
        val me = t.humanSeat ?: return emptyList()
        val out = mutableListOf<String>()
        when (t.kind) {
            TableRules.Kind.TwentyOne -> {
                // A lost twenty-one room earns nothing.
                if (!g.won) return emptyList()
                out += WIN_21
                val tot = t.play(me).twentyOne
                val sets = tot?.sets ?: emptyList()
                fun lost(n: Int) = sets.take(n).count { it.winner != null && it.winner != me }
                fun won(n: Int) = sets.take(n).count { it.winner == me }
                if (lost(sets.size) == 0 && t.result?.reason == "sets") out += DRY_21
                // Two sets down before winning any, and still won the room.
                if ((0..sets.size).any { k -> lost(k) >= 2 && won(k) == 0 }) out += COMEBACK_21
            }
            TableRules.Kind.Durak -> {
                // Four or more seats, and the human stayed to the end.
                if (t.seats.size >= 4 && t.seats[me].left == null) out += BIG_DURAK
                if (!g.won) return out
                out += WIN_DURAK
                if (t.options["mode"] == "transfer") out += WIN_TRANSFER
                val fool = t.result?.losers?.singleOrNull()
                // The human's last move other than pass or take. The text after ':' is split on
                // '+', and each card keeps the part after '/'. Every card must start with "6".
                val last = t.log.lastOrNull { it.s == me && it.a != null && it.a != "pass" && it.a != "take" }?.a
                val cards = last?.substringAfter(':')?.split('+')?.map { it.substringAfter('/') } ?: emptyList()
                if (t.result?.reason == "fool" && fool != null && t.seats[fool].kind == "assistant" &&
                    cards.isNotEmpty() && cards.all { it.startsWith("6") }
                ) out += EPAULETS
            }
            else -> {}
        }
        return out
    }

    private fun piecesOf(g: GameItem, side: Side): Int {
        val mine = if (side == Side.White) setOf('w', 'W') else setOf('b', 'B')
        // Kings count as well as men, taken from the final position of the replay.
        return g.replay().last.board.count { it in mine }
    }

    // ── strength of an opponent, read from what it was run on ────────────────

    /** True when the player ran on at least one model and every one of them is strong. */
    fun strongPlayer(p: GamePlayer): Boolean {
        val models = (p.extra["models"] as? JsonArray)?.mapNotNull { it.str } ?: emptyList()
        return models.isNotEmpty() && models.all(::strongModel)
    }

    /** Claude opus/fable models and codex models other than the small variants count as strong. */
    fun strongModel(m: String): Boolean {
        val provider = m.substringBefore(':')
        // Without a ':' the model is empty, so a bare provider is never strong. The provider match
        // is case-sensitive, but the model match is not.
        val model = m.substringAfter(':', "").lowercase()
        return when (provider) {
            "claude" -> "opus" in model || "fable" in model
            "codex" -> listOf("mini", "nano", "spark", "oss").none { it in model }
            else -> false
        }
    }
}
