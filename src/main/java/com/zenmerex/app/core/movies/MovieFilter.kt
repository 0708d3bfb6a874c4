/*
 * Holds a user's search criteria for found movies. matches tests one FoundMovie against each
 * criterion that is set, words renders the same criteria as a short Russian phrase, and
 * encode/decode carry them through a compact JSON string. encode writes only keys that differ from
 * the defaults, and decode fills in anything missing or unreadable from those defaults.
 * criticsPercent turns critic score strings into one percentage, which matches then compares with
 * criticsFrom.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.hJson
import kotlin.math.round
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Что именно искать на полке — выбор пользователя. Пустой ключ = не важно.
 * `onlyUnseen` — по умолчанию не предлагать уже просмотренное.
 */
data class MovieFilter(
    val yearFrom: Int? = null,
    val yearTo: Int? = null,
    /** Пусто = любой жанр. */
    val genres: Set<MovieGenre> = emptySet(),
    /** Актёры, режиссёры, студии. */
    val names: List<MovieName> = emptyList(),
    /** Оценка критиков, % — ниже не отдавать. */
    val criticsFrom: Int? = null,
    val onlyUnseen: Boolean = true,
    /** Фильмы или сериалы. */
    val form: MovieForm = MovieForm.All,
) {
    /** Выбрано что-то кроме «просто unseen, любое». */
    val chosen: Boolean get() = copy(onlyUnseen = true) != MovieFilter()
    val yearsChosen: Boolean get() = yearFrom != null || yearTo != null
    val namesChosen: Boolean get() = names.isNotEmpty()

    /** Попадает ли найденный фильм под этот фильтр. */
    fun matches(f: FoundMovie): Boolean {
        val year = f.year
        // A movie with no known year fails as soon as either year bound is set.
        if (yearFrom != null && (year == null || year < yearFrom)) return false
        if (yearTo != null && (year == null || year > yearTo)) return false
        if (!form.of(f)) return false
        // Фильм с несколькими жанрами подходит, если хоть один из выбранных совпал.
        if (genres.isNotEmpty() && genres.none { it.of(f) }) return false
        // Подходит, если совпало хоть одно из имён.
        if (names.isNotEmpty() && names.none { it.matches(f) }) return false
        if (criticsFrom != null) {
            // An unparsable or missing score becomes -1, so such a movie fails any threshold of 0
            // or more.
            val pct = criticsPercent(f.critics) ?: -1
            if (pct < criticsFrom) return false
        }
        return true
    }

    /** Русская фраза для диалога: «комедия, до 1999, критики от 70%». */
    fun words(): String = listOfNotNull(
        form.takeIf { it != MovieForm.All }?.title?.lowercase(),
        genres.takeIf { it.isNotEmpty() }?.joinToString(", ") { it.title.lowercase() },
        when {
            // Equal bounds print as one year, e.g. 1999 rather than 1999–1999.
            yearFrom != null && yearFrom == yearTo -> "$yearFrom"
            yearFrom != null && yearTo != null -> "$yearFrom–$yearTo"
            yearFrom != null -> "с $yearFrom"
            yearTo != null -> "до $yearTo"
            else -> null
        },
        names.takeIf { it.isNotEmpty() }?.joinToString(" или ") { it.name },
        criticsFrom?.let { "критики от $it%" },
        "вместе с просмотренными".takeIf { !onlyUnseen },
    ).joinToString(", ")

    /**
     * Always writes "v": 1 and skips default values, so MovieFilter() encodes to {"v":1}. Enums
     * are stored by their name, and each person is stored as a [role, name] pair, which decode
     * reads back.
     */
    fun encode(): String = buildJsonObject {
        put("v", 1)
        yearFrom?.let { put("from", it) }
        yearTo?.let { put("to", it) }
        if (form != MovieForm.All) put("form", form.name)
        if (genres.isNotEmpty()) putJsonArray("genres") { genres.forEach { add(JsonPrimitive(it.name)) } }
        if (names.isNotEmpty()) putJsonArray("names") {
            names.forEach { n -> add(buildJsonArray { add(JsonPrimitive(n.role.name)); add(JsonPrimitive(n.name)) }) }
        }
        criticsFrom?.let { put("critics", it) }
        if (!onlyUnseen) put("unseen", false)
    }.toString()

    companion object {
        // A null string, invalid JSON, or a root that is not an object all end in the default
        // filter, since the cast failure is caught by runCatching. The "v" key is not read.
        fun decode(s: String?): MovieFilter {
            if (s == null) return MovieFilter()
            return runCatching {
                val o = hJson.parseToJsonElement(s) as JsonObject
                val genres = (o["genres"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull ?: ""
                fun i(k: String) = (o[k] as? JsonPrimitive)?.intOrNull
                // When "form" is absent or not recognised by MovieForm.of, a "Series" entry among
                // the genre strings selects the Series form.
                val form = MovieForm.of(s("form")) ?: if ("Series" in genres) MovieForm.Series else MovieForm.All
                val names = (o["names"] as? JsonArray).orEmpty().mapNotNull { e ->
                    val a = e as? JsonArray ?: return@mapNotNull null
                    val role = MovieRole.of((a.getOrNull(0) as? JsonPrimitive)?.contentOrNull) ?: return@mapNotNull null
                    val nm = (a.getOrNull(1) as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
                    // Pairs with an unknown role or a blank name are dropped.
                    if (nm.isEmpty()) null else MovieName(role, nm)
                }
                // Старая схема: актёр/режиссёр/студия — отдельными ключами, по одному.
                val legacy = listOf(MovieRole.Actor to "actor", MovieRole.Director to "director", MovieRole.Studio to "studio")
                    .mapNotNull { (role, k) -> s(k).trim().takeIf { it.isNotEmpty() }?.let { MovieName(role, it) } }
                // Legacy single-key names are appended after the list entries, and distinct
                // removes equal repeats. criticsFrom is clamped, so 150 becomes 100 and -5 becomes
                // 0. A missing "unseen" key keeps the default true, and unknown genre strings are
                // dropped.
                MovieFilter(
                    yearFrom = i("from"),
                    yearTo = i("to"),
                    genres = genres.mapNotNull { MovieGenre.of(it) }.toSet(),
                    names = (names + legacy).distinct(),
                    criticsFrom = i("critics")?.coerceIn(0, 100),
                    onlyUnseen = (o["unseen"] as? JsonPrimitive)?.booleanOrNull ?: true,
                    form = form,
                )
            }.getOrDefault(MovieFilter())
        }

        /**
         * Оценки критиков — проценты. «7/10», «7.2/10» и просто «73%»
         * приводим к одной шкале и берём среднее (округление half-even).
         * Если ни одной строки не разобрали — null, т.е. «не знаем».
         */
        fun criticsPercent(critics: List<Critic>): Int? {
            // Commas become dots first, so "7,2/10" gives 72.0, "73 %" gives 73.0 and "7/10" gives
            // 70.0. Any other format is ignored.
            val parsed = critics.mapNotNull { c ->
                val s = c.score.trim().replace(',', '.')
                Regex("^(\\d+(?:\\.\\d+)?)\\s*%$").find(s)?.let { return@mapNotNull it.groupValues[1].toDouble() }
                Regex("^(\\d+(?:\\.\\d+)?)\\s*/\\s*(\\d+(?:\\.\\d+)?)$").find(s)?.let {
                    val of = it.groupValues[2].toDouble()
                    // A zero or negative scale is skipped instead of being divided by.
                    if (of <= 0) return@mapNotNull null
                    return@mapNotNull it.groupValues[1].toDouble() / of * 100
                }
                null
            }.filter { it in 0.0..100.0 }
            if (parsed.isEmpty()) return null
            // kotlin.math.round rounds halves to even. An average of 70 and 75 = 72.5 gives 72,
            // while 73.5 would give 74.
            return round(parsed.average()).toInt()
        }
    }
}
