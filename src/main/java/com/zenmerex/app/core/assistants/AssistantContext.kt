package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getObj
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Контекст диалога ассистента: пороги обновления и сжатия. Хранится в JSON серверных
 * настроек под ключом `zenmerexAssistantsV1`, внутри — `context.<key>`. При записи
 * меняется только `context.<key>`, всё остальное переносится как есть.
 */
object AssistantContext {
    const val FIELD = "context"

    // Допустимые границы значений из формы.
    const val REFRESH_MIN = 100_000L
    const val REFRESH_MAX = 1_000_000L
    const val WINDOW_MIN = 100_000L
    const val WINDOW_MAX = 1_000_000L
    const val PCT_MIN = 1
    const val PCT_MAX = 100

    // Резерв окна под ответ модели.
    private const val ANSWER_RESERVE = 20_000L

    // Запас, на который автосжатие Claude срабатывает раньше порога.
    private const val COMPACT_BUFFER = 13_000L

    // Запас под потолком окна, сверх резерва под ответ.
    private const val BLOCK_MARGIN = 3_000L

    // Сборка раннера (метка «-ha.N»), начиная с которой настройки сжатия действуют.
    const val MIN_RUNNER_BUILD = 25

    /**
     * Only a bare JSON number counts. A quoted "700000" or a fractional value gives null, so the
     * field reads as unset.
     */
    private fun strictLong(e: JsonElement?): Long? =
        (e as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /**
     * A quoted "true" is rejected the same way.
     */
    private fun strictBool(e: JsonElement?): Boolean? =
        (e as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    private fun inRange(n: Long?, min: Long, max: Long): Long? = n?.takeIf { it in min..max }

    /**
     * Что задано для ключа, по полям. Незаданное поле — null. Значение вне границ
     * или неверного типа считается незаданным.
     */
    data class Entry(
        val refreshEnabled: Boolean? = null,
        val refreshTokens: Long? = null,
        val compactEnabled: Boolean? = null,
        val compactPct: Int? = null,
        val compactWindow: Long? = null,
    )

    fun entryOf(settings: JsonObject?, key: String): Entry {
        /**
         * A missing or non-object level anywhere on the path gives an empty Entry, not an error.
         */
        val obj = (settings as JsonElement?).get("homeagentAssistantsV1").get(FIELD).get(key).getObj()
            ?: return Entry()
        return Entry(
            refreshEnabled = strictBool(obj["refresh"].get("enabled")),
            refreshTokens = inRange(strictLong(obj["refresh"].get("tokens")), REFRESH_MIN, REFRESH_MAX),
            compactEnabled = strictBool(obj["compact"].get("enabled")),
            compactPct = inRange(strictLong(obj["compact"].get("pct")), PCT_MIN.toLong(), PCT_MAX.toLong())?.toInt(),
            compactWindow = inRange(strictLong(obj["compact"].get("window")), WINDOW_MIN, WINDOW_MAX),
        )
    }

    /**
     * Пишет запись, не трогая остального. Пустая запись стирает ключ целиком,
     * пустой `context` убирается.
     */
    fun withEntry(settings: JsonObject, key: String, entry: Entry): JsonObject {
        // A root that is not an object is replaced by an empty one, so its old content is lost.
        val root = settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())
        val rootMap = root.toMutableMap()
        val ctx = (rootMap[FIELD] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        val refresh = buildMap<String, JsonElement> {
            entry.refreshEnabled?.let { put("enabled", JsonPrimitive(it)) }
            entry.refreshTokens?.let { put("tokens", JsonPrimitive(it)) }
        }
        val compact = buildMap<String, JsonElement> {
            entry.compactEnabled?.let { put("enabled", JsonPrimitive(it)) }
            entry.compactPct?.let { put("pct", JsonPrimitive(it)) }
            entry.compactWindow?.let { put("window", JsonPrimitive(it)) }
        }
        if (refresh.isEmpty() && compact.isEmpty()) {
            ctx.remove(key)
        } else {
            val rec = buildMap<String, JsonElement> {
                if (refresh.isNotEmpty()) put("refresh", JsonObject(refresh))
                if (compact.isNotEmpty()) put("compact", JsonObject(compact))
            }
            ctx[key] = JsonObject(rec)
        }
        // The version mark is written on every call, even when the context ends up removed.
        rootMap["v"] = JsonPrimitive(1)
        // Dropping an empty `context` keeps a fully cleared record from leaving `"context": {}`
        // behind.
        if (ctx.isEmpty()) rootMap.remove(FIELD) else rootMap[FIELD] = JsonObject(ctx)
        // Only the `zenmerexAssistantsV1` key of the settings is replaced. Every other top-level
        // key passes through unchanged.
        return JsonObject(settings + ("homeagentAssistantsV1" to JsonObject(rootMap)))
    }

    // ── Черновик формы: поля с тумблерами, числа в тысячах ──

    data class Draft(
        val refreshOn: Boolean,
        val refreshK: String,    // «700» → 700000
        val compactOn: Boolean,
        val pct: String,
        val windowK: String,
    )

    /** Черновик формы из записи: тумблер включён, если не выключен явно. */
    fun draftOf(entry: Entry): Draft = Draft(
        refreshOn = entry.refreshEnabled != false,
        refreshK = entry.refreshTokens?.let { (it / 1000).toString() }.orEmpty(),
        compactOn = entry.compactEnabled != false,
        pct = entry.compactPct?.toString().orEmpty(),
        windowK = entry.compactWindow?.let { (it / 1000).toString() }.orEmpty(),
    )

    /** The form's starting draft for assistant [key] from [settings]; null without a key. */
    fun seed(key: String?, settings: JsonObject?): Draft? = key?.let { draftOf(entryOf(settings, it)) }

    enum class Field { RefreshTokens, CompactPct, CompactWindow }

    /**
     * Порог обновления и потолок окна, если при выключенном сжатии Claude порог
     * не ниже потолка и потому недостижим; иначе null.
     */
    fun unreachableRefresh(d: Draft, modelWindow: Long?): Pair<Long, Long>? {
        // The warning applies only when refresh is on and Claude compaction is off.
        if (d.compactOn || !d.refreshOn) return null
        // Any field error or a blank refresh threshold means nothing to warn about.
        val tokens = (parse(d) as? Parsed.Ok)?.entry?.refreshTokens ?: return null
        // An unknown model window is taken as one million, so the ceiling is 1,000,000 − 20,000 −
        // 3,000 = 977,000, the same figure the no-compaction warning shows. `ceiling` returns
        // non-null for a non-null argument.
        val ceiling = ceiling(modelWindow ?: 1_000_000L)!!
        return if (tokens >= ceiling) tokens to ceiling else null
    }

    fun unreachableRefreshWarning(threshold: Long, ceiling: Long): String =
        "Порог обновления (${tokensText(threshold)}) не ниже потолка окна (${tokensText(ceiling)}): " +
            "до него разговор не дойдёт, чат встанет раньше с ошибкой «Prompt is too long». " +
            "Поставьте порог ниже или включите сжатие Claude."

    fun refreshPlaceholder(machineTokens: Long?): String =
        if (machineTokens != null && machineTokens > 0) "как на компьютере — ${tokensText(machineTokens)}"
        else "как на компьютере"

    fun refreshHelp(machineTokens: Long?): String {
        val machine = machineTokens?.takeIf { it > 0 }?.let { " (${tokensText(it)})" }.orEmpty()
        // The range 100–1000 is in thousands and matches REFRESH_MIN and REFRESH_MAX.
        return "от 100 до 1000. Пусто — как на компьютере ассистента$machine."
    }

    /**
     * Какой из двух автоматов сработает первым, когда включены оба. Null, если
     * порог обновления или порог Claude неизвестен.
     */
    fun firstTrigger(d: Draft, modelWindow: Long?, machineTokens: Long?): String? {
        if (!d.refreshOn || !d.compactOn) return null
        val e = (parse(d) as? Parsed.Ok)?.entry ?: return null
        // A value from the draft overrides the machine's. A zero or negative machine value counts
        // as unknown.
        val refresh = (e.refreshTokens ?: machineTokens).takeIf { it != null && it > 0 } ?: return null
        val claude = claudeTrigger(e.compactWindow, e.compactPct, modelWindow) ?: return null
        return when {
            // On a tie, the ZenmeRex refresh is reported as firing first.
            refresh <= claude ->
                "Первым сработает обновление ZenmeRex, на ${tokensText(refresh)}"
            else ->
                "Первым сработает сжатие Claude, на ${tokensText(claude)}"
        }
    }

    /** Номер сборки из метки «-ha.N» в версии раннера, например «…-ha.17» → 17; нет метки — null. */
    fun runnerBuildNumber(build: String?): Int? =
        build?.let { Regex("-ha\\.(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() }

    /**
     * A version without the "-ha.N" label is not treated as too old.
     */
    fun runnerTooOld(build: String?): Boolean =
        runnerBuildNumber(build)?.let { it < MIN_RUNNER_BUILD } ?: false

    /** «Без сжатия» — оба автомата выключены. */
    fun noCompaction(d: Draft): Boolean = !d.refreshOn && !d.compactOn

    /**
     * Only an explicit false counts as off. Null fields count as on, the same as in `draftOf`.
     */
    fun noCompaction(e: Entry): Boolean = e.refreshEnabled == false && e.compactEnabled == false

    /**
     * Размер, на котором сожмёт Claude. Окно — меньшее из заданного и окна модели,
     * минус резерв под ответ. Без процента — минус буфер; с процентом — меньшее из
     * процента от окна и порога с буфером. Окно неизвестно — null.
     */
    fun claudeTrigger(window: Long?, pct: Int?, modelWindow: Long?): Long? {
        val eff = when {
            window != null && modelWindow != null -> minOf(window, modelWindow)
            window != null -> window
            modelWindow != null -> modelWindow
            else -> return null
        }
        val usable = eff - ANSWER_RESERVE
        val byBuffer = usable - COMPACT_BUFFER
        // Example: window 200,000 and pct 50 give usable 180,000, 50 % of that is 90,000 and the
        // buffer limit is 167,000, so the result is 90,000. Without pct it is 167,000. Integer
        // division truncates.
        return if (pct != null) minOf(usable * pct / 100, byBuffer) else byBuffer
    }

    /** Потолок окна: окно модели минус резерв под ответ и запас. */
    fun ceiling(modelWindow: Long?): Long? =
        modelWindow?.let { it - ANSWER_RESERVE - BLOCK_MARGIN }

    /** 500000 → «500 тыс.», 1000000 → «1 млн». */
    fun tokensText(n: Long): String = when {
        n >= 1_000_000 && n % 1_000_000 == 0L -> "${n / 1_000_000} млн"
        // Rounds to the nearest thousand. 999,600 shows as "1000 тыс." and 1,500,000 as "1500
        // тыс.", because only exact millions get "млн".
        n >= 1_000 -> "${(n + 500) / 1_000} тыс."
        else -> n.toString()
    }

    /** Округлённый процент, не больше 100. */
    private fun percentOf(tokens: Long, window: Long): Long =
        ((tokens * 100 + window / 2) / window).coerceAtMost(100L)

    /** «50 тыс. · 25 %»; без окна — только размер. */
    fun rowText(tokens: Long, modelWindow: Long?): String =
        if (modelWindow != null && modelWindow > 0)
            "${tokensText(minOf(tokens, modelWindow))} · ${percentOf(tokens, modelWindow)}\u00A0%"
        else tokensText(tokens)

    /** Текст, когда фактический порог обновления ниже заданного; иначе null. */
    fun appliedRefreshText(limit: ContextRefresh.Limit?): String? = limit
        ?.takeIf { it.effective > 0 && it.effective < it.configured }
        ?.let { l ->
            val nativePart = l.nativeAt?.let { ": нейросеть сама сжимает разговор около ${tokensText(it)}" } ?: ""
            "Сработает раньше — около ${tokensText(l.effective)}$nativePart"
        }

    fun sizeText(tokens: Long?, modelWindow: Long?): String = when {
        tokens == null -> "Пока неизвестен"
        // The size shown is capped at the window, and `percentOf` caps the percent at 100.
        modelWindow != null && modelWindow > 0 ->
            "${tokensText(minOf(tokens, modelWindow))} (${percentOf(tokens, modelWindow)}\u00A0%)"
        else -> tokensText(tokens)
    }

    fun noCompactionWarning(modelWindow: Long?): String {
        val ceiling = ceiling(modelWindow)?.let { "около ${tokensText(it)} токенов" }
            ?: "977 тыс. токенов у моделей с окном в миллион"
        return "Без сжатия разговор растёт до потолка окна ($ceiling). " +
            "Там чат встанет: на каждое сообщение придёт ошибка «Prompt is too long». " +
            "Выйти можно, написав ассистенту /compact: ручное сжатие работает и при выключенном автосжатии."
    }

    /** Краткое описание записи. */
    fun summary(e: Entry): String = when {
        // This is checked first, so an entry with no fields set is never called "Без сжатия".
        e == Entry() -> "Как обычно"
        noCompaction(e) -> "Без сжатия"
        e.refreshEnabled == true && e.refreshTokens != null && e.compactEnabled == false ->
            "Обновляет сама: от ${tokensText(e.refreshTokens)}"
        e.refreshEnabled == false && e.compactEnabled == true && e.compactPct != null ->
            "Сжимает Claude: от ${e.compactPct} %"
        else -> "Свои настройки"
    }

    /** Результат разбора черновика: запись или ошибки по полям. */
    sealed interface Parsed {
        data class Ok(val entry: Entry) : Parsed
        data class Bad(val errors: Map<Field, String>) : Parsed
    }

    fun parse(d: Draft): Parsed {
        // The insertion order keeps errors in field order: refresh, window, percent.
        val errors = LinkedHashMap<Field, String>()
        fun thousands(f: Field, text: String, on: Boolean, min: Long, max: Long): Long? {
            // A field switched off or left blank yields null and no error, so it falls back to the
            // machine's value.
            if (!on || text.isBlank()) return null
            // The value is multiplied by 1000 before the range check, so "700" becomes 700,000.
            // Nine digits at most keep the product within Long.
            val n = number(text)?.times(1000)?.takeIf { it in min..max }
            if (n == null) errors[f] = "от ${min / 1000} до ${max / 1000} тыс."
            return n
        }
        val refresh = thousands(Field.RefreshTokens, d.refreshK, d.refreshOn, REFRESH_MIN, REFRESH_MAX)
        val window = thousands(Field.CompactWindow, d.windowK, d.compactOn, WINDOW_MIN, WINDOW_MAX)
        var pct: Int? = null
        if (d.compactOn && d.pct.isNotBlank()) {
            pct = number(d.pct)?.takeIf { it in PCT_MIN.toLong()..PCT_MAX.toLong() }?.toInt()
            if (pct == null) errors[Field.CompactPct] = "от $PCT_MIN до $PCT_MAX %"
        }
        if (errors.isNotEmpty()) return Parsed.Bad(errors)
        // The toggles are always stored as explicit true or false, so a parsed entry is never the
        // empty Entry and always writes `enabled` flags.
        return Parsed.Ok(Entry(d.refreshOn, refresh, d.compactOn, pct, window))
    }

    /** Целое из одних цифр, не длиннее 9 знаков; иначе null. */
    private fun number(text: String): Long? =
        text.trim().takeIf { it.isNotEmpty() && it.all(Char::isDigit) && it.length <= 9 }?.toLong()
}
