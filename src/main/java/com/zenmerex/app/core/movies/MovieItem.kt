/*
 * Models one movie-list entry, converts it to and from a version-1 JSON object, and merges two
 * edited copies of an entry. The `from` function checks the version, the required fields and the
 * value ranges, and sets out-of-range values to null. It also keeps every key outside `KNOWN` in
 * `extra`. `toJson` starts from `extra` and lays the known keys over it, so unrecognised data
 * survives a read-then-write round trip. `merge` combines a local and a remote copy field by field
 * against their common ancestor, and hands `note` to `mergeText`.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.core.kv.mergeText
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Запись списка фильмов; хранится как JSON-объект версии `v` = 1.
 */
data class MovieItem(
    val id: String,
    val title: String,
    val original: String? = null,
    val year: Int? = null,
    /** Дата просмотра в виде `yyyy-MM-dd`. */
    val watched: String? = null,
    val rating: Int? = null,
    /** Сливается через [mergeText] с учётом предка. */
    val note: String? = null,

    val director: String? = null,
    val cast: String? = null,
    val kinopoiskId: Long? = null,

    val createdAt: Long,
    val updatedAt: Long,
    val by: String? = null,
    val updatedBy: String? = null,

    /**
     * Отметка. `null` в файл не пишется; [state] читает его как [MovieStatus.Watched].
     */
    val status: MovieStatus? = null,

    val wikidata: Long? = null,
    val imdbId: String? = null,

    val genres: String? = null,

    val notInCatalog: Boolean = false,

    /**
     * Отметка снята: в файле `status` = [NONE].
     */
    val unmarked: Boolean = false,

    /** Незнакомые поля: сохраняются и пишутся обратно как есть. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /** Отсутствующий статус считается [MovieStatus.Watched]. */
    val state: MovieStatus get() = status ?: MovieStatus.Watched

    /** `null`, если отметка снята. */
    val marked: MovieStatus? get() = if (unmarked) null else state

    /**
     * Computed on every read by calling the package-level `kinopoiskUrl` function with the id,
     * title and year.
     */
    val kinopoiskUrl: String
        get() = com.zenmerex.app.core.movies.kinopoiskUrl(kinopoiskId, title, year)

    /** Пустые поля удаляются; незнакомые из [extra] остаются. */
    fun toJson(): JsonObject {
        // Copying `extra` first means keys from `extra` keep their original order, and known keys
        // written below replace any of the same name.
        val m = LinkedHashMap<String, JsonElement>(extra)
        // null удаляет ключ, строки и числа пишутся как есть
        fun set(k: String, v: Any?) {
            // Values that are neither strings nor numbers are ignored, which is why `notInCatalog`
            // is written directly further down.
            when (v) {
                null -> m.remove(k)
                is String -> m[k] = JsonPrimitive(v)
                is Number -> m[k] = JsonPrimitive(v)
                else -> Unit
            }
        }
        m["v"] = JsonPrimitive(1)
        m["id"] = JsonPrimitive(id)
        m["title"] = JsonPrimitive(title)
        set("original", original?.takeIf { it.isNotBlank() })
        set("year", year)
        set("watched", watched)
        set("rating", rating)
        set("note", note?.takeIf { it.isNotBlank() })
        set("director", director?.takeIf { it.isNotBlank() })
        set("cast", cast?.takeIf { it.isNotBlank() })
        set("kinopoisk", kinopoiskId)
        // An unmarked entry always writes `NONE`, whatever `status` holds. A null `status` writes
        // nothing here, so an unrecognised `status` kept in `extra` is written back unchanged.
        if (unmarked) {
            m["status"] = JsonPrimitive(NONE)
        } else if (status != null) {
            m["status"] = JsonPrimitive(status.key)
        }
        set("wikidata", wikidata)
        set("imdb", imdbId?.takeIf { it.isNotBlank() })
        set("genres", genres?.takeIf { it.isNotBlank() })
        // The flag is only written while there is no `wikidata` id. Otherwise it is removed, even
        // if `extra` carried it.
        if (notInCatalog && wikidata == null) m["notInCatalog"] = JsonPrimitive(true) else m.remove("notInCatalog")
        set("createdAt", createdAt)
        set("updatedAt", updatedAt)
        set("by", by)
        set("updatedBy", updatedBy)
        return JsonObject(m)
    }

    companion object {
        /** Значение `status` для снятой отметки. */
        const val NONE = "none"

        /**
         * Keys that `from` consumes. Any other key is copied into `extra`, so this set must match
         * the keys that `toJson` writes.
         */
        private val KNOWN = setOf(
            "v", "id", "title", "original", "year", "watched", "rating", "note",
            "director", "cast", "kinopoisk", "createdAt", "updatedAt", "by", "updatedBy",
            "status", "wikidata", "imdb", "genres", "notInCatalog",
        )
        /**
         * `matches` requires the whole string to fit, so a value with a time suffix is dropped.
         */
        private val DAY = Regex("""\d{4}-\d{2}-\d{2}""")

        /**
         * Any exception thrown while decoding becomes null, as does a missing `id`, a blank
         * `title` or a missing `createdAt` or `updatedAt`. Because `runCatching` is inline, each
         * `return null` inside it returns from `from` itself.
         */
        fun from(e: JsonElement?): MovieItem? = runCatching {
            val o = e as? JsonObject ?: return null
            // Only exactly version 1 is accepted. A missing `v`, or any other value, rejects the
            // whole entry.
            if ((o["v"] as? JsonPrimitive)?.intOrNull != 1) return null
            // Returns null for a missing key, a nested object or array, or a JSON null.
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            fun l(k: String) = (o[k] as? JsonPrimitive)?.longOrNull
            MovieItem(
                id = s("id") ?: return null,
                title = s("title")?.takeIf { it.isNotBlank() } ?: return null,
                original = s("original"),
                year = (o["year"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1870..2200 },
                watched = s("watched")?.takeIf { DAY.matches(it) },
                rating = (o["rating"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..10 },
                note = s("note"),
                director = s("director"),
                cast = s("cast"),
                kinopoiskId = l("kinopoisk")?.takeIf { it > 0 },
                status = MovieStatus.of(s("status")),
                wikidata = l("wikidata")?.takeIf { it > 0 },
                imdbId = s("imdb"),
                genres = s("genres"),
                notInCatalog = (o["notInCatalog"] as? JsonPrimitive)?.booleanOrNull == true,
                unmarked = s("status") == NONE,
                createdAt = l("createdAt") ?: return null,
                updatedAt = l("updatedAt") ?: return null,
                by = s("by"),
                updatedBy = s("updatedBy"),
                // Незнакомые ключи и нераспознанный `status` остаются в extra.
                extra = o.filterKeys {
                    // A `status` value that `MovieStatus.of` does not recognise, and that is not
                    // `NONE`, stays in `extra`. For example, an unknown status string yields a
                    // null `status`, and `toJson` then writes the original string back.
                    it !in KNOWN || (it == "status" && MovieStatus.of(s("status")) == null && s("status") != NONE)
                },
            )
        }.getOrNull()

        /**
         * Трёхстороннее слияние: поле берётся из [mine], если оно изменилось относительно [base],
         * иначе из [theirs]. Без предка пустые поля [theirs] заполняются из [mine].
         */
        fun merge(base: MovieItem?, mine: MovieItem, theirs: MovieItem): MovieItem {
            // With no ancestor, `theirs` wins every field it has set and `mine` only fills gaps.
            // `title`, `status`, `unmarked` and the timestamps always come from `theirs`, and
            // `notInCatalog` is true if either side set it.
            if (base == null) return theirs.copy(
                original = theirs.original ?: mine.original,
                year = theirs.year ?: mine.year,
                watched = theirs.watched ?: mine.watched,
                rating = theirs.rating ?: mine.rating,
                note = mergeText(null, mine.note, theirs.note),
                director = theirs.director ?: mine.director,
                cast = theirs.cast ?: mine.cast,
                kinopoiskId = theirs.kinopoiskId ?: mine.kinopoiskId,
                wikidata = theirs.wikidata ?: mine.wikidata,
                imdbId = theirs.imdbId ?: mine.imdbId,
                genres = theirs.genres ?: mine.genres,
                notInCatalog = theirs.notInCatalog || mine.notInCatalog,
            )
            // Mine wins whenever it changed the field. For example, with base year 1999, mine 2000
            // and theirs 2001, the result is 2000. If mine still has 1999, the result is 2001.
            fun <T> pick(get: (MovieItem) -> T): T =
                if (get(mine) != get(base)) get(mine) else get(theirs)
            // `id`, `createdAt`, `updatedAt`, `by`, `updatedBy` and `extra` are not picked, so
            // they always come from `theirs`.
            return theirs.copy(
                title = pick { it.title },
                original = pick { it.original },
                year = pick { it.year },
                watched = pick { it.watched },
                rating = pick { it.rating },
                note = mergeText(base.note, mine.note, theirs.note),
                director = pick { it.director },
                cast = pick { it.cast },
                kinopoiskId = pick { it.kinopoiskId },
                status = pick { it.status },
                wikidata = pick { it.wikidata },
                imdbId = pick { it.imdbId },
                genres = pick { it.genres },
                notInCatalog = pick { it.notInCatalog },
                unmarked = pick { it.unmarked },
            )
        }
    }
}
