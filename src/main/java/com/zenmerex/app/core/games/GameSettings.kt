package com.zenmerex.app.core.games

import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.grants.SeatLook
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.pickable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// The light model for an agent, or null when it has none.
internal fun lightOf(agent: String): String? = when (agent) {
    "claude" -> "claude-haiku-5-5"
    else -> null
}

/**
 * Per-game overrides, stored under [KEY] in the settings object.
 *
 * Unknown keys may contain arbitrary JSON values and must be preserved: they are kept in [extra].
 * toJson always writes the version, models, replies, hints, engines and voice, the other fields
 * only when they differ from their defaults, plus [extra]'s keys (the keys read by [of] are owned).
 */
data class GameSettings(
    /** Per-game model override. Absent / blank = light subagent model. */
    val models: Map<String, String> = emptyMap(),

    /** Coach banter. */
    val replies: Boolean = true,

    /** The coach's opening hint. Default on. */
    val hints: Boolean = true,

    /**
     * The per-game who-plays assignment.
     * No entry = not overridden (this game inherits the chat agent).
     */
    val engines: Map<String, GameEngine> = emptyMap(),

    /** The opt-in spoken reply. Off by default. */
    val voice: Boolean = false,

    /** Opponent avatar override. null = no override. */
    val look: SeatLook? = null,

    /** Seat token style: a | b | c. */
    val tableStyle: String = TABLE_STYLE_DEFAULT,

    /** The chosen side deck. null = none chosen. */
    val sideDeck: List<String>? = null,

    /** Turn timer; 0 = no timer. One for every game. */
    val tableTimer: Int = 30,

    /** Opponent phrases. Default on. */
    val phrases: Boolean = true,

    /** The board cloth, one of [BOARDS]. */
    val board: String = BOARD_DEFAULT,

    val sounds: Boolean = true,

    /** Lobby close delay, one of [LOBBY_CLOSES]. */
    val lobbyClose: Int = 30,

    /** Unknown snapshot keys preserved on write — see the class doc. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /** The model that plays the game [key]. */
    fun modelOf(key: String, agent: AgentKind?): String? =
        engineOf(key, agent).model

    /**
     * The engine that plays the game [key]. An entry without model or provider gets its agent's
     * light model. With no entry the game inherits the chat agent; its pick is the game's row
     * from [models] and the light model otherwise.
     */
    fun engineOf(key: String, chatAgent: AgentKind?): GameEngine {
        // An entry always wins over the models row. Only an entry with both model and provider
        // null is filled in, with its own agent's light model.
        engines[key]?.let { e -> return if (e.model == null && e.provider == null) e.copy(model = lightOf(e.agent)) else e }
        // Any chat agent but codex, including null, plays as claude.
        val agent = if (chatAgent == AgentKind.codex) "codex" else "claude"
        return GameEngine(agent = agent, model = models[key] ?: lightOf(agent))
    }

    /** The copy carrying a game's who-plays assignment ([engines]) plus the legacy mirror. */
    fun withEngine(key: String, chatAgent: AgentKind?, e: GameEngine): GameSettings {
        val chat = if (chatAgent == AgentKind.codex) "codex" else "claude"
        // The engine is mirrored into models only when it is the chat agent's own and has no
        // provider. A null model removes the row, so engineOf falls back to the light model. Any
        // other engine leaves models untouched.
        val legacy = if (e.agent == chat && e.provider == null) {
            e.model?.let { models + (key to it) } ?: (models - key)
        } else models
        return copy(models = legacy, engines = engines + (key to e))
    }

    fun toJson(): JsonObject {
        val m = linkedMapOf<String, JsonElement>()
        // Always written as 1. The version is never read back, and of keeps it out of extra.
        m["v"] = kotlinx.serialization.json.JsonPrimitive(1)
        m["models"] = kotlinx.serialization.json.JsonObject(
            models.mapValues { kotlinx.serialization.json.JsonPrimitive(it.value) },
        )
        m["replies"] = kotlinx.serialization.json.JsonPrimitive(replies)
        m["hints"] = kotlinx.serialization.json.JsonPrimitive(hints)
        m["engines"] = kotlinx.serialization.json.JsonObject(
            engines.mapValues { (_, e) -> e.toJson() },
        )

        m["voice"] = kotlinx.serialization.json.JsonPrimitive(voice)
        look?.let { m["look"] = it.toJson() }
        if (tableStyle != TABLE_STYLE_DEFAULT) m["table"] = kotlinx.serialization.json.JsonPrimitive(tableStyle)
        sideDeck?.let { m["sideDeck"] = kotlinx.serialization.json.JsonArray(it.map { s -> kotlinx.serialization.json.JsonPrimitive(s) }) }
        // 30 equals TABLE_TIMER_DEFAULT, so an omitted key reads back as the same timer.
        if (tableTimer != 30) m["timer"] = kotlinx.serialization.json.JsonPrimitive(tableTimer)
        // The opt-out default (true) stays off the wire.
        if (!phrases) m["phrases"] = kotlinx.serialization.json.JsonPrimitive(false)
        if (board != BOARD_DEFAULT) m["board"] = kotlinx.serialization.json.JsonPrimitive(board)
        // The opt-out default (true) stays off the wire.
        if (!sounds) m["sounds"] = kotlinx.serialization.json.JsonPrimitive(false)
        // 30 equals LOBBY_CLOSE_DEFAULT, so an omitted key reads back unchanged.
        if (lobbyClose != 30) m["close"] = kotlinx.serialization.json.JsonPrimitive(lobbyClose)
        // Known keys win over unknown ones.
        return kotlinx.serialization.json.JsonObject(extra + m)
    }

    companion object {
        const val KEY = "homeagentGamesV1"
        const val TABLE_STYLE_DEFAULT = "a"
        const val BOARD_DEFAULT = "lilac"
        const val LOBBY_CLOSE_DEFAULT = 30

        val LOBBY_CLOSES = listOf(15, 30, 60)
        val BOARDS = listOf("lilac", "wood", "marble", "emerald", "lagoon")

        const val TABLE_TIMER_DEFAULT = 30
        val TABLE_STYLES = listOf("a", "b", "c")

        /** Fallback light Claude model. */
        const val DEFAULT_CLAUDE = "claude-haiku-5-5"

        /**
         * The light pickable model for [agent] from the catalog: the first "mini" model for Codex,
         * otherwise the first "haiku" model or [DEFAULT_CLAUDE].
         */
        fun lightModel(agent: AgentKind?, catalog: List<ModelInfo>): String? {
            // Only pickable catalog entries are considered, and catalog order decides which one is
            // first.
            val pickable = catalog.pickable()
            return if (agent == AgentKind.codex) {
                pickable.firstOrNull { it.id.contains("mini", ignoreCase = true) }?.id
            } else {
                // Without a haiku model this falls back to the same value as DEFAULT_CLAUDE. The
                // codex branch has no fallback and returns null when no pickable id contains
                // "mini".
                pickable.firstOrNull { it.id.contains("haiku", ignoreCase = true) }?.id ?: "claude-haiku-5-5"
            }
        }

        fun of(settings: kotlinx.serialization.json.JsonObject?): GameSettings {
            // A missing settings object, or a KEY value that is not an object, yields all defaults
            // and an empty extra.
            val obj = settings?.get(KEY).getObj() ?: return GameSettings()
            // Non-string and blank model names are dropped, so a blank row reads as absent.
            val models = (obj["models"].getObj() ?: emptyMap())
                .mapNotNull { (k, v) -> v.getStr()?.takeIf { s -> s.isNotBlank() }?.let { k to it } }
                .toMap()
            // Entries that GameEngine.from rejects are dropped, and are not kept in extra either.
            val engines = (obj["engines"].getObj() ?: emptyMap())
                .mapNotNull { (k, v) -> GameEngine.from(v)?.let { k to it } }
                .toMap()
            // Each field falls back to its default when its key is absent, of the wrong type or
            // outside its allowed set. These keys are excluded from extra, so an invalid stored
            // value is dropped on the next write. A timer beyond Int range wraps in toInt before
            // the TIMERS check, and 0 passes even if TIMERS lacks it.
            return GameSettings(
                models = models,
                replies = obj["replies"].getBool() ?: true,

                hints = obj["hints"].getBool() ?: true,
                engines = engines,
                voice = obj["voice"].getBool() ?: false,
                look = SeatLook.from(obj["look"]),
                tableStyle = obj["table"].getStr()?.takeIf { it in TABLE_STYLES } ?: TABLE_STYLE_DEFAULT,
                // Kept only when the cards form a valid side deck.
                sideDeck = obj["sideDeck"].getArr()?.mapNotNull { el -> el.getStr() }?.let { cards ->
                    cards.takeIf { TableCards.isSideDeck(it) }
                },
                tableTimer = (obj["timer"].getLong()?.toInt())
                        ?.takeIf { it == 0 || it in TableItem.TIMERS } ?: TABLE_TIMER_DEFAULT,
                // Absent key = not opted out; only false turns it off.
                phrases = obj["phrases"].getBool() ?: true,
                board = obj["board"].getStr()?.takeIf { it in BOARDS } ?: BOARD_DEFAULT,
                sounds = obj["sounds"].getBool() ?: true,
                lobbyClose = obj["close"].getLong()?.toInt()?.takeIf { it in LOBBY_CLOSES } ?: LOBBY_CLOSE_DEFAULT,
                extra = obj - setOf(
                    "v", "models", "replies", "hints", "engines", "voice", "look",
                    "table", "sideDeck", "timer", "phrases", "board", "sounds", "close",
                ),
            )
        }

        /**
         * Only the KEY entry is replaced; every other settings key is kept.
         */
        fun with(settings: JsonObject, g: GameSettings): JsonObject =
            JsonObject(settings + (KEY to g.toJson()))
    }
}
