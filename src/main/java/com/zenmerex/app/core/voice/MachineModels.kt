package com.zenmerex.app.core.voice

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import java.util.Locale

/**
 * Models and knobs of the built-in machine engine.
 *
 * The host describes each model's knobs itself (`params`, [Param]); this file parses that
 * schema, holds the per-model value map, and builds the params for picking a model and for
 * changing its knobs.
 */
object MachineModels {

    /** One knob of one model — the schema the host describes. */
    data class Param(
        val key: String,
        val kind: String,
        val label: String,
        val hint: String,
        val default: JsonPrimitive,
        val min: Double? = null,
        val max: Double? = null,
        val step: Double? = null,
        val options: List<Pair<String, String>> = emptyList(),
        val maxLength: Int? = null,
        /** The knob is active only while values[whenKey] == whenValue. */
        val whenKey: String? = null,
        val whenValue: JsonPrimitive? = null,
    )

    /**
     * Absent is also what any unknown or missing host state becomes.
     */
    enum class State { Ready, Absent, Installing, Failed, Unavailable }

    /** One voice model as the host describes it. */
    data class Model(
        val id: String,
        val kind: String,
        val name: String,
        val note: String,
        val state: State,
        val done: Long = 0,
        val total: Long = 0,
        val error: String? = null,
        val params: List<Param> = emptyList(),
        /** Effective value per key. */
        val values: Map<String, JsonPrimitive> = emptyMap(),
    ) {
        /** The params that apply right now: `when` conditions resolved against [values]. */
        val visibleParams: List<Param>
            get() = params.filter { p ->
                val key = p.whenKey
                // The values are compared as JSON primitives, so a string "1" does not match a
                // number 1. A condition without a primitive value shows the knob only while the
                // key is absent from values.
                key == null || values[key] == p.whenValue
            }

        /** The one state line under the name. */
        val stateLine: String
            get() = when (state) {
                State.Ready -> note
                State.Absent -> "$note · скачается при выборе"
                // Integer percent and whole MiB, rounded down: done 52428800 of total 104857600
                // shows "50 % (50 из 100 МБ)". A zero total shows "…" and avoids dividing by zero.
                State.Installing -> "Скачивается" + if (total > 0) ": ${done * 100 / total} % " +
                    "(${done shr 20} из ${total shr 20} МБ)" else "…"
                State.Failed -> error ?: "Не удалось установить"
                State.Unavailable -> error ?: "Недоступна на этом компьютере"
            }
    }

    /**
     * Parse one `params[]` entry — fail-soft: an entry without a key, a default or a kind
     * is skipped.
     */
    fun parseParam(p: JsonElement?): Param? {
        val key = p?.get("key")?.str ?: return null
        // A default that is an object, an array or missing drops the whole knob.
        val default = p["default"] as? JsonPrimitive ?: return null
        val kind = p["kind"]?.str ?: return null
        return Param(
            key = key,
            kind = kind,
            label = p["label"]?.str ?: key,
            hint = p["hint"]?.str.orEmpty(),
            default = default,
            min = (p["min"] as? JsonPrimitive)?.doubleOrNull,
            max = (p["max"] as? JsonPrimitive)?.doubleOrNull,
            step = (p["step"] as? JsonPrimitive)?.doubleOrNull,
            options = p["options"]?.arr?.mapNotNull { o ->
                val value = o["value"]?.str ?: return@mapNotNull null
                value to (o["label"]?.str ?: value)
            } ?: emptyList(),
            maxLength = p["maxLength"]?.long?.toInt(),
            whenKey = p["when"]?.get("key")?.str,
            whenValue = p["when"]?.get("value") as? JsonPrimitive,
        )
    }

    fun parseModels(r: JsonElement?): List<Model> {
        // A non-array reply gives no models, and an entry without an id is skipped.
        return (r.arr ?: emptyList()).mapNotNull { m ->
            val id = m["id"]?.str ?: return@mapNotNull null
            Model(
                id = id,
                kind = m["kind"]?.str ?: "tts",
                name = m["name"]?.str ?: id,
                note = m["note"]?.str.orEmpty(),
                state = when (m["state"]?.str) {
                    "ready" -> State.Ready
                    "installing" -> State.Installing
                    "failed" -> State.Failed
                    "unavailable" -> State.Unavailable
                    else -> State.Absent
                },
                done = m["progress"]?.get("done")?.long ?: 0,
                total = m["progress"]?.get("total")?.long ?: 0,
                error = m["error"]?.str,
                params = m["params"]?.arr?.mapNotNull { parseParam(it) } ?: emptyList(),
                values = (m["values"] as? JsonObject)?.mapNotNull { (k, v) ->
                    (v as? JsonPrimitive)?.let { k to it }
                }?.toMap() ?: emptyMap(),
            )
        }
    }

    // ===== Params builders =====

    fun pickParams(model: String): JsonElement = jsonOf("model" to model)

    /** A value delta (or reset) for [model]'s knobs. */
    fun knobsParams(model: String, values: JsonObject?, reset: Boolean): JsonElement =
        if (reset) jsonOf("model" to model, "reset" to true)
        else jsonOf("model" to model, "values" to (values ?: JsonObject(emptyMap())))

    // ===== Wire helpers =====

    /** Human number for a param: whole steps show no decimals, fine steps trim the noise. */
    fun numberText(p: Param, v: Double): String {
        // A missing step counts as 1, so whole numbers are truncated toward zero. Fine steps go
        // through the ru locale's decimal comma: step 0.05, v 1.5 gives "1,50" then "1,5", and v
        // 2.0 gives "2,00" then "2," then "2".
        val whole = ((p.step ?: 1.0) >= 1.0)
        return if (whole) v.toLong().toString()
        else "%.2f".format(Locale.forLanguageTag("ru"), v).trimEnd('0').trimEnd(',')
    }

    fun number(v: JsonPrimitive?): Double? = v?.doubleOrNull
    fun bool(v: JsonPrimitive?): Boolean? = v?.booleanOrNull
    /**
     * Only string primitives give text, so a number or null yields null rather than its content.
     */
    fun text(v: JsonPrimitive?): String? = v?.takeIf { it.isString }?.content

    /**
     * The one line that answers "what was heard?": engine · transcript lag · processing
     * lag. Pieces that are absent are simply skipped.
     */
    fun heardLine(name: String?, sinceMs: Long?, ms: Long?, fellBack: Boolean): String {
        val parts = listOfNotNull(
            name?.let { if (fellBack) "$it (запасной)" else it },
            sinceMs?.let { "текст через ${"%.1f".format(Locale.forLanguageTag("ru"), it / 1000.0)} с" },
            ms?.let { "распознавание ${"%.1f".format(Locale.forLanguageTag("ru"), it / 1000.0)} с" },
        )
        // When every piece is absent the line is an empty string.
        return parts.joinToString(" · ")
    }

    /** "первый звук 1,1 с · ×3,0 быстрее речи" — engine, first-sound lag and speed. */
    fun metricsLine(name: String?, firstMs: Long?, rtf: Double?): String =
        listOfNotNull(
            name,
            firstMs?.let { "первый звук ${"%.1f".format(Locale.forLanguageTag("ru"), it / 1000.0)} с" },
            rtf?.takeIf { it > 0 }?.let {
                // Values below 1 read as faster: rtf 0.25 gives "×4,0 быстрее речи", and rtf 2.0
                // gives "×2,0 медленнее речи". Zero and negative rtf are dropped first, so this
                // never divides by zero.
                val x = 1.0 / it
                if (x >= 1.0) "×${"%.1f".format(Locale.forLanguageTag("ru"), x)} быстрее речи"
                else "×${"%.1f".format(Locale.forLanguageTag("ru"), it)} медленнее речи"
            },
        ).joinToString(" · ")
}
