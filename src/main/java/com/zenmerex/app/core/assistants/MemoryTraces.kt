package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.kv.KvItemKind
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.with
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.core.text.ruThousands
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * The trace of what memory did during a dialogue: what it recalled, what it checked,
 * and what lay in context.
 *
 * A trace is an `event` turn of type [EVENT] written by the agent; its `data.sealed`
 * is opened by [opened] into `data.trace`.
 */
object MemoryTraces {
    /** The kind string of the trace turn. */
    const val EVENT = "zenmerex-memory-trace"

    /** The settings blob the trace switch is written into. */
    const val SETTINGS_KEY = "homeagentDevV1"

    /** Whether traces are on, and how much of them to show. */
    data class Settings(val on: Boolean = false, val view: View = View.Diff)

    /** How much of the trace to open up. */
    enum class View(val wire: String, val title: String, val subtitle: String) {
        Diff(
            "diff", "Только новое",
            "Что память добавила к контексту: новые находки, что пришло и ушло из рабочего набора",
        ),
        Full(
            "full", "Всё поданное",
            "Каждое решение памяти и весь текст, ушедший ассистенту, с повторами и отсечённым",
        ),
        ;

        companion object {
            /**
             * An unknown or null wire value falls back to Diff.
             */
            fun of(wire: String?): View = entries.find { it.wire == wire } ?: Diff
        }
    }

    /** User opinion on one passage of one trace. */
    data class Vote(val traceId: String, val index: Int, val key: String, val useful: Boolean, val at: Long, val updatedAt: Long) {
        /**
         * The id is "traceId.index", for example "t1.3". A second vote on the same passage gets
         * the same id and replaces the first.
         */
        val id: String get() = voteId(traceId, index)
    }

    /** The "@zenmerex/memory-vote/v1/" kind, sharded by one hex character. */
    object VoteKind : KvItemKind<Vote> {
        const val PREFIX = "@zenmerex/memory-vote/v1/"

        override val prefix: String = PREFIX
        /**
         * There are 16 shards, one per hex character appended to the prefix.
         */
        override val shards: List<String> = "0123456789abcdef".map { PREFIX + it }

        override fun id(item: Vote) = item.id

        override fun read(json: JsonElement?): Vote? {
            // A vote without trace, index or useful is dropped. The key defaults to empty and both
            // times default to 0.
            val traceId = json["trace"].str ?: return null
            val index = json["index"].long?.toInt() ?: return null
            val useful = json["useful"].bool ?: return null
            return Vote(traceId, index, json["key"].str.orEmpty(), useful, json["at"].long ?: 0L, json["updatedAt"].long ?: 0L)
        }

        override fun write(item: Vote): JsonObject = JsonObject(
            mapOf(
                "trace" to JsonPrimitive(item.traceId),
                "index" to JsonPrimitive(item.index),
                "key" to JsonPrimitive(item.key),
                "useful" to JsonPrimitive(item.useful),
                "at" to JsonPrimitive(item.at),
                "updatedAt" to JsonPrimitive(item.updatedAt),
            ),
        )

        override fun updatedAt(item: Vote) = item.updatedAt
        /**
         * Only the update time moves, so `at` keeps the time of the first vote, which dailyShare
         * groups by.
         */
        override fun stamped(item: Vote, at: Long) = item.copy(updatedAt = at)

        /** Newest update wins; on a tie mine stays. */
        override fun merge(base: Vote?, mine: Vote, theirs: Vote) = if (theirs.updatedAt > mine.updatedAt) theirs else mine
    }

    // — settings —

    /** Reader: what the settings page holds. */
    fun settingsOf(account: JsonObject?): Settings {
        val trace = account[SETTINGS_KEY]["memoryTrace"]
        // A missing account, blob or flag reads as off with View.Diff.
        return Settings(on = trace["on"].bool == true, view = View.of(trace["view"].str))
    }

    /** Folds the flags into the settings blob; the blob's other keys stand as they were. */
    fun withSettings(settings: JsonObject, s: Settings, now: Long = System.currentTimeMillis()): JsonObject {
        // A missing or non-object blob starts from empty, so writing the flags also creates it.
        val dev = settings[SETTINGS_KEY].obj ?: JsonObject(emptyMap())
        val trace = JsonObject(
            mapOf(
                "on" to JsonPrimitive(s.on),
                "view" to JsonPrimitive(s.view.wire),
                "at" to JsonPrimitive(now),
            ),
        )
        // The whole `memoryTrace` entry is replaced, and `at` records when the switch last
        // changed.
        return settings.with(SETTINGS_KEY, dev.with("memoryTrace", trace))
    }

    /** Recalls and checks are shown as plates. */
    fun plate(t: Trace): Boolean = t is Recall || t is Check

    /** Whether [later] answers [earlier]: an acked reminder it asked for, or an explicit correction. */
    fun answers(later: Check, earlier: Check): Boolean =
        later.acked && later.reminder != null && earlier.decision == "remind" &&
            earlier.reminder == later.reminder && earlier.outcome == null ||
            later.corrects != null && later.corrects == earlier.checkId && earlier.outcome == null

    /**
     * Opens the sealed trace of a trace event with [open] and puts it under `data.trace`;
     * any other body comes back as it is.
     */
    fun opened(body: JsonObject?, open: (String) -> JsonElement?): JsonObject? {
        if (body == null) return null
        val content = body["content"].obj ?: return body
        val data = content["data"].obj ?: return body
        if (content["type"].str != "event" || data["type"].str != EVENT) return body
        // The type checks above run first, so [open] is only called for trace events. A missing
        // seal, or an opened value that is not an object, leaves the trace empty.
        val trace = data["sealed"].str?.let(open)?.obj
        // Only `content.data.trace` is replaced, and every other field of the body is carried
        // over.
        return body.with("content", content.with("data", data.with("trace", trace)))
    }

    // — the trace: three kinds of content —

    /** One decision of memory, read back. */
    sealed interface Trace {
        val id: String
        val at: Long

        /** Tokens the trace put into context. */
        val tokens: Int
    }

    /** `recall`: the agent's search into memory, seen from memory's side. */
    data class Recall(
        override val id: String,
        override val at: Long,
        override val tokens: Int,
        val gate: String,
        val hits: Int,
        val gap: Double?,
        val ms: Long,
        val error: String?,
        val block: String?,
        val cues: List<String>,
        val finds: List<Item>,
        val cut: List<Item>,
    ) : Trace {
        /** Finds that were not in context before. */
        val fresh: List<Item> get() = finds.filter { !it.repeat }
    }

    /** `context`: what was packed into context, and why. */
    data class Context(
        override val id: String,
        override val at: Long,
        override val tokens: Int,
        val reason: String,
        val parts: List<Part>,
        /** Whether this is the first working set; null when the trace has no `set`. */
        val first: Boolean?,
        val changes: List<SetChange>?,
    ) : Trace

    /** `check`: a draft checked against memory. */
    data class Check(
        override val id: String,
        override val at: Long,
        val scope: String,
        val path: String,
        val text: String?,
        val mode: String?,
        val decision: String,
        val found: List<Finding>,
        val claims: List<Claim>,
        val told: String?,
        val reminder: String?,
        val acked: Boolean,
        val checkId: String?,
        val corrects: String?,
        val error: String?,
        val outcome: Check? = null,
        /** The print memory rejected, if any. */
        val rejected: Print? = null,
        val replaced: Boolean = false,
        val limited: Boolean = false,
    ) : Trace {
        /** A check costs no tokens. */
        override val tokens: Int get() = 0
        /**
         * Only the scope "reply" counts as a reply. Every other scope, including the default
         * "action", does not.
         */
        val reply: Boolean get() = scope == "reply"
    }

    /** One part of a packed context. */
    data class Part(val id: String, val text: String, val tokens: Int)

    /** What changed in one section of the working set. */
    data class SetChange(val section: String, val added: List<String>, val removed: List<String>)

    /** One find of a recall. */
    data class Item(
        val key: String,
        val kind: String,
        val atMs: Long,
        val source: String,
        val score: Double,
        val why: List<String>,
        val text: String,
        /** Already in context before. */
        val repeat: Boolean = false,
        /** Why it was cut, if it was. */
        val reason: String? = null,
    )

    data class Finding(val kind: String, val id: String, val line: String)

    /** A rejected print: its fingerprint and head. */
    data class Print(val fp: String, val head: String? = null)

    /**
     * The standing fields are read from a nested `standing` object, and blank words read as null.
     */
    data class Claim(
        val id: String,
        val said: String,
        val confirmed: Boolean,
        val failed: Int,
        val by: String? = null,
        val standing: String? = null,
        val standingDue: Long? = null,
        val standingDayOnly: Boolean = false,
    )

    // — parsing —

    /** Reads one row; null when it is not a trace row or its kind is unknown. */
    fun parse(row: RawMessage): Trace? {
        val body = row.body ?: return null
        val content = body["content"]
        val data = content["data"]
        if (content["type"].str != "event" || data["type"].str != EVENT) return null
        /**
         * A trace event that was not written by the agent is ignored, even if its type matches.
         */
        if (body["role"].str != "agent") return null
        val trace = data["trace"].obj ?: return null
        /**
         * A blank id is rejected because the id keys the votes through voteId.
         */
        val id = trace["id"].str?.takeIf { it.isNotBlank() } ?: return null
        /**
         * Without its own `at`, the trace takes the row's creation time.
         */
        val at = trace["at"].long ?: row.createdAt
        val tokens = trace["tokens"].long?.toInt() ?: 0
        /**
         * A trace with no `kind` is dropped, the same as one with an unknown kind.
         */
        return when (trace["kind"].str ?: return null) {
            "recall" -> Recall(
                id = id,
                at = at,
                tokens = tokens,
                gate = trace["gate"].str ?: "recalled",
                hits = trace["hits"].long?.toInt() ?: 0,
                gap = trace["gap"].num,
                ms = trace["ms"].long ?: 0L,
                error = trace["error"].str,
                block = trace["block"].str,
                cues = trace["cues"].arr.orEmpty().mapNotNull { it.str },
                finds = trace["finds"].arr.orEmpty().mapNotNull { item(it) },
                cut = trace["cut"].arr.orEmpty().mapNotNull { item(it) },
            )

            "check" -> Check(
                id = id,
                at = at,
                scope = trace["scope"].str ?: "action",
                path = trace["path"].str.orEmpty(),
                text = trace["text"].str?.takeIf { it.isNotBlank() },
                mode = trace["mode"].str,
                decision = trace["decision"].str ?: "pass",
                found = trace["found"].arr.orEmpty().mapNotNull { f ->
                    Finding(f["kind"].str ?: "rule", f["id"].str.orEmpty(), f["line"].str ?: return@mapNotNull null)
                },
                claims = trace["claims"].arr.orEmpty().mapNotNull { c ->
                    Claim(
                        c["id"].str ?: return@mapNotNull null,
                        c["said"].str.orEmpty(),
                        c["confirmed"].bool == true,
                        c["failed"].long?.toInt() ?: 0,
                        by = c["by"].str,
                        standing = c["standing"]["words"].str?.takeIf { it.isNotBlank() },
                        standingDue = c["standing"]["due"].long,
                        standingDayOnly = c["standing"]["dayOnly"].bool == true,
                    )
                },
                told = trace["told"].str?.takeIf { it.isNotBlank() },
                reminder = trace["reminder"].str,
                acked = trace["acked"].bool == true,
                checkId = trace["checkId"].str,
                corrects = trace["corrects"].str,
                error = trace["error"].str,
                rejected = trace["rejected"]["fp"].str
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Print(it, trace["rejected"]["head"].str?.takeIf { h -> h.isNotBlank() }) },
                replaced = trace["replaced"].bool == true,
                limited = trace["limited"].bool == true,
            )

            "context" -> {
                // Without a `set` object, both `first` and `changes` stay null, which shown and
                // setDelta read as "no working-set info".
                val set = trace["set"].obj
                Context(
                    id = id,
                    at = at,
                    tokens = tokens,
                    reason = trace["reason"].str ?: "launch",
                    parts = trace["parts"].arr.orEmpty().mapNotNull { p ->
                        Part(p["id"].str ?: return@mapNotNull null, p["text"].str ?: return@mapNotNull null, p["tokens"].long?.toInt() ?: 0)
                    },
                    first = set?.get("first").bool,
                    changes = set?.let { s ->
                        s["changes"].arr.orEmpty().mapNotNull { c ->
                            SetChange(c["section"].str ?: return@mapNotNull null, c["added"].arr.orEmpty().mapNotNull { it.str }, c["removed"].arr.orEmpty().mapNotNull { it.str })
                        }
                    },
                )
            }

            else -> null // an unknown kind is dropped
        }
    }

    /**
     * Any JSON primitive whose content parses as a number is read. Arrays, objects and null read
     * as null.
     */
    private val JsonElement?.num: Double? get() = (this as? JsonPrimitive)?.doubleOrNull

    /**
     * An item without a key is dropped, and its other fields take defaults.
     */
    private fun item(e: JsonElement): Item? = Item(
        key = e["key"].str ?: return null,
        kind = e["kind"].str ?: "exchange",
        atMs = e["atMs"].long ?: 0L,
        source = e["source"].str.orEmpty(),
        score = e["score"].num ?: 0.0,
        why = e["why"].arr.orEmpty().mapNotNull { it.str },
        text = e["text"].str.orEmpty(),
        repeat = e["repeat"].bool == true,
        reason = e["reason"].str,
    )

    // — presentation —

    private val REASON = mapOf("launch" to "При запуске", "resume" to "С первым ходом", "compact" to "После сжатия", "check" to "Проверка ответа")

    private val PART = mapOf(
        "workingSet" to "рабочий набор",
        "seed" to "затравка",
        "state" to "STATE",
        "reminder" to "напоминание",
    )

    private val WHY = mapOf("words" to "слова", "meaning" to "смысл", "exact" to "точные строки", "time" to "время")

    /**
     * Whether the trace has anything to show in [view]; [View.Full] shows every trace.
     * A context whose only part is an unchanged working set has nothing new.
     */
    fun shown(t: Trace, view: View): Boolean = view == View.Full || when (t) {
        is Recall -> t.fresh.isNotEmpty() || t.cues.isNotEmpty()
        is Context -> t.first == true || !t.changes.isNullOrEmpty() || t.parts.any { it.id != "workingSet" }
        is Check -> true
    }

    fun tokensText(n: Int) = "≈${ruThousands(n.toLong())} ${ruPlural(n, "токен", "токена", "токенов")}"

    /**
     * Unknown gates are shown as their raw string.
     */
    fun gateWords(gate: String): String = when (gate) {
        "no-meaning" -> "поиск по смыслу на этом компьютере ещё не готов"
        "no-source" -> "у найденного нет адреса слов, на которых оно стоит"
        "search-failed" -> "поиск не ответил"
        "flat" -> "лучшая находка не выделяется среди других"
        "weak" -> "ничего близкого по смыслу"
        "disliked" -> "найденное отмечено 👎 как бесполезное"
        "sensitive" -> "найденное — о здоровье, деньгах, отношениях или местонахождении, а разговор не об этом"
        "in-context" -> "найденное уже есть в контексте"
        "one-list" -> "лучшую находку нашёл только один способ поиска"
        "no-hits" -> "ничего не нашлось"
        else -> gate
    }

    /**
     * The reason "gate" is explained by the recall's own gate. Unknown reasons pass through, and a
     * null reason gives empty text.
     */
    fun cutWords(item: Item, gate: String): String = when (item.reason) {
        "max" -> "находок уже достаточно"
        "gate" -> gateWords(gate)
        "share" -> "оценка ниже порога"
        "disliked" -> "отмечена 👎 как бесполезная"
        "sensitive" -> "о здоровье, деньгах, отношениях или местонахождении, а разговор не об этом"
        "in-context" -> "уже есть в контексте"
        "one-list" -> "её нашёл только один способ поиска"
        "budget" -> "не поместилась в блок"
        "no-source" -> "нет адреса слов, на которых она стоит"
        else -> item.reason.orEmpty()
    }

    /** "0,63": a decimal comma, rounded half to even. */
    fun decimal(x: Double, places: Int = 2): String {
        // This is 10 to the power of places, built by repeated multiplication: places 2 gives 100,
        // and places 0 gives 1.
        val scale = (1..places).fold(1L) { acc, _ -> acc * 10 }
        // kotlin.math.round sends ties to the even neighbour, so 0.625 with two places gives 62.5,
        // which rounds to 62 and prints "0,62", not "0,63".
        val n = kotlin.math.round(x * scale).toLong()
        val int = n / scale
        // The fractional digits are left-padded to the full width, so 0.05 gives n = 5, frac "05"
        // and the text "0,05".
        val frac = (n % scale).toString().padStart(places, '0')
        return if (places == 0) "$int" else "$int,$frac"
    }

    /**
     * A blank source and an empty why list are left out. For example: "notes · оценка 0,63 · нашли
     * слова + смысл". Unknown why tags are shown as they are.
     */
    fun findMeta(item: Item): String = listOfNotNull(
        item.source.takeIf { it.isNotBlank() },
        "оценка ${decimal(item.score)}",
        item.why.joinToString(" + ") { WHY[it] ?: it }.takeIf { it.isNotBlank() }?.let { "нашли $it" },
        if (item.repeat) "уже было в контексте" else null,
    ).joinToString(" · ")

    /**
     * Unknown part ids are titled by the id itself.
     */
    fun partTitle(id: String): String = when (id) {
        "workingSet" -> "Рабочий набор"
        "seed" -> "Затравка: STATE и последние реплики"
        "state" -> "STATE после сжатия"
        "reminder" -> "Напоминание по правилам"
        else -> id
    }

    fun setDelta(t: Context): String? {
        // A null result means the trace had no `set`, which is kept apart from an empty change
        // list. An empty list reads as "без изменений".
        val changes = t.changes ?: return null
        // A first working set is reported as new even if it also lists changes.
        if (t.first == true) return "впервые"
        val added = changes.sumOf { it.added.size }
        val removed = changes.sumOf { it.removed.size }
        if (added + removed == 0) return "без изменений"
        // For example, 2 added and 1 removed gives "+2 −1". A side with zero changes is left out.
        return listOfNotNull(
            if (added > 0) "+$added" else null,
            if (removed > 0) "−$removed" else null,
        ).joinToString(" ")
    }

    /** The first line of a trace card. */
    fun headline(t: Trace, view: View): String = when (t) {
        is Recall -> {
            // A null block means the recall put nothing into context, so the gate explains why.
            if (t.block == null) {
                "Ничего не добавлено: ${gateWords(t.gate)}"
            } else {
                val repeats = t.finds.count { it.repeat }
                // In Diff the count leaves out finds already in context, while Full counts them
                // all. For example, 5 finds with 2 repeats reads "3 находки, ещё 2 уже были" in
                // Diff and "5 находок, из них 2 уже были" in Full.
                val shown = if (view == View.Full) t.finds.size else t.finds.size - repeats
                val parts = buildList {
                    // A zero count is still named when there are no cues either, so the headline
                    // never ends up with an empty list before the token count.
                    if (shown > 0 || t.cues.isEmpty()) add("$shown ${ruPlural(shown, "находка", "находки", "находок")}")
                    if (repeats > 0) add(if (view == View.Full) "из них $repeats уже ${ruPlural(repeats, "была", "были", "были")}" else "ещё $repeats уже ${ruPlural(repeats, "была", "были", "были")}")
                    if (t.cues.isNotEmpty()) add("${t.cues.size} ${ruPlural(t.cues.size, "строка", "строки", "строк")} о правилах и делах")
                }
                "Вспомнилось: ${parts.joinToString(", ")} · ${tokensText(t.tokens)}"
            }
        }

        is Context -> {
            // Parts whose id is missing from PART add an empty name here, and only the working set
            // carries a delta.
            val what = t.parts.map { p ->
                PART[p.id].orEmpty() + when (p.id) {
                    "workingSet" -> setDelta(t)?.let { " $it" }.orEmpty()
                    else -> ""
                }
            }
            "${REASON[t.reason] ?: t.reason}: ${what.joinToString(", ")} · ${tokensText(t.tokens)}"
        }

        is Check -> "${MemoryPlates.checkTitle(t)}: ${MemoryPlates.verdict(t).text}"
    }

    /** Search statistics in one line. */
    fun searchLine(t: Recall): String = listOfNotNull(
        "Поиск: ${t.hits} ${ruPlural(t.hits, "находка", "находки", "находок")}",
        t.gap?.let { "разрыв ${decimal(it, 1)}" },
        "${t.ms} мс",
        t.error?.let { "ошибка $it" },
    ).joinToString(" · ")

    /** The `set` diff, ready to paint as a strip. */
    fun setDiffText(t: Context): String? {
        // A missing or empty change list yields no strip at all.
        val changes = t.changes?.takeIf { it.isNotEmpty() } ?: return null
        return changes.joinToString("\n") { c ->
            listOf("@@ ${c.section}")
                .plus(c.added.map { "+ ${it.removePrefix("- ")}" })
                .plus(c.removed.map { "- ${it.removePrefix("- ")}" })
                .joinToString("\n")
        }
    }

    fun voteId(traceId: String, index: Int) = "$traceId.$index"

    /** One day's useful marks out of all marks. */
    data class Day(val day: String, val useful: Int, val marked: Int) {
        /**
         * This is a percentage rounded half up in integer arithmetic, and zero marks read as 0
         * rather than dividing by zero. For example, 2 useful out of 3 gives (200 + 1) / 3 = 67.
         */
        val share: Int get() = if (marked == 0) 0 else (useful * 100 + marked / 2) / marked
    }

    /** One day's share of useful marks as text. */
    fun shareText(d: Day): String = "${d.useful} из ${d.marked} ${ruPlural(d.useful, "полезна", "полезны", "полезны")} — ${d.share} %"

    /** `yyyy-MM-dd` as `dd.MM.yyyy`; anything else stays as it is. */
    fun dayLabel(day: String): String {
        // Any string that splits into three parts on '-' is reordered without being checked as a
        // date.
        val p = day.split('-')
        return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else day
    }

    /** Groups votes by their local day in [zone]; the newest day comes first. */
    fun dailyShare(votes: Collection<Vote>, zone: ZoneId = ZoneId.systemDefault()): List<Day> =
        votes.groupBy { Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate().toString() }
            .map { (day, v) -> Day(day, useful = v.count { it.useful }, marked = v.size) }
            .sortedByDescending { it.day }
}
