package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.Crypto
import java.util.UUID

/**
 * Импорт списка фильмов из текста заметки: пронумерованный
 * (`1. «Название» (Год) — заметка`) или с датами просмотра
 * (`01.03.2026 — «Название»`), в том числе вперемешку.
 * Строку, которую не удалось разобрать, пропускаем — остальные всё равно
 * заводятся; список целиком из-за неё не бракуется.
 */
object MovieImport {

    /** Итог слияния: сколько завелось, дополнилось, осталось как было. */
    data class Result(val added: Int, val filled: Int, val same: Int) {
        /**
         * Repeats of a record already added or changed in this merge count nowhere.
         */
        val total get() = added + filled + same
    }

    // строка списка: «1.», «2)», дефис, тире или маркер.
    private val ITEM = Regex("""^\s*(?:[-–—•*]|\d{1,3}[.)])\s+(.*)$""")

    // дата в начале строки — «01.03.2026», за ней необязательный разделитель.
    private val NOTE_DAY = Regex("""^(\d{1,2})\.(\d{1,2})\.(\d{4})\s*(?:[—–:-]\s*)?""")

    // то же с ISO-датой «2026-03-01».
    private val ISO_DAY = Regex("""^(\d{4})-(\d{2})-(\d{2})\s*(?:[—–:-]\s*)?""")

    // год 1870–2199 отдельным числом, не частью слова или другого числа.
    private val YEAR = Regex("""(?<![\p{L}\p{N}_])(18[7-9]\d|19\d\d|20\d\d|21\d\d)(?![\p{L}\p{N}_])""")

    private val SEEN_OR_REWATCH = setOf(MovieStatus.Watched, MovieStatus.Rewatch)

    // статусы, которые оценка или дата просмотра из заметки переводят в «посмотрел».
    private val WATCHED_BY_FILE = setOf(MovieStatus.Want, MovieStatus.Unsure)

    /**
     * Заметка со списком просмотренного: в названии есть «фильм» или «кино»
     * и «посмотрел» или «просмотрен».
     */
    fun isWatchedNote(title: String): Boolean {
        // Lowercasing and ё→е make the checks case-insensitive and treat ё and е alike.
        val t = title.lowercase().replace('ё', 'е')
        if (!("фильм" in t || "кино" in t)) return false
        return Regex("посмотрел|просмотрен").containsMatchIn(t)
    }

    /**
     * Разбирает сырой текст в фильмы. Пустой или нечитаемый разбор не бросает —
     * вернёт пустой список.
     */
    fun fromNote(text: String): List<FoundMovie> =
        text.lineSequence().mapNotNull { line ->
            val item = ITEM.find(line)?.groupValues?.get(1)
                // строку без маркера берём, только если она начинается с даты.
                ?: if (NOTE_DAY.find(line.trim()) != null) line.trim() else return@mapNotNull null
            var rest = item.trim()

            var watched: String? = null
            // The date groups are day, month, year and are passed on as year, month, day. An
            // invalid date is still cut from the text; watched stays null.
            NOTE_DAY.find(rest)?.let { d ->
                watched = day(d.groupValues[3], d.groupValues[2], d.groupValues[1])
                rest = rest.substring(d.range.last + 1)
            } ?: ISO_DAY.find(rest)?.let { d ->
                watched = day(d.groupValues[1], d.groupValues[2], d.groupValues[3])
                rest = rest.substring(d.range.last + 1)
            }

            // название — в кавычках «как в списке» (внутри могут быть запятые,
            // дефисы, двоеточия — это всё часть названия, а не разделитель),
            // либо до первой скобки, иначе до тире.
            val title: String
            if (rest.startsWith("«")) {
                val close = rest.indexOf('»')
                // rest starts with «, so index 0 can't be », and -1 means there is no closing
                // quote; the line is skipped.
                if (close <= 0) return@mapNotNull null
                title = rest.substring(1, close).trim()
                rest = rest.substring(close + 1).trim()
            } else {
                // Keeping only positions above 0 drops -1 (not found) and a separator at the very
                // start. In "Матрица (1999) — класс" the cut is at 7.
                val cut = listOf(rest.indexOf(" ("), rest.indexOf(" — "), rest.indexOf(" – "))
                    .filter { it > 0 }.minOrNull() ?: rest.length
                title = rest.substring(0, cut).trim().trim('"', '“', '”')
                rest = rest.substring(cut).trim()
            }
            if (title.isEmpty()) return@mapNotNull null

            // скобка сразу после названия: оригинальное название, год и люди.
            // закрывающую ищем со счётом глубины — вложенные скобки
            // не обрезают содержимое на первой же «)».
            var original: String? = null
            var year: Int? = null
            var director: String? = null
            var cast: String? = null
            if (rest.startsWith("(")) {
                val close = closing(rest)
                val inside = rest.substring(1, close).trim()
                // close can equal rest.length when no ) matches, hence minOf.
                rest = rest.substring(minOf(close + 1, rest.length)).trim()
                val y = YEAR.find(inside)
                if (y != null) {
                    year = y.value.toInt()
                    // For "(The Matrix, 1999; Wachowski; Reeves)" this gives original "The
                    // Matrix", director "Wachowski", cast "Reeves". A single name goes to cast.
                    val before = inside.substring(0, y.range.first).trim()
                        .trimEnd(',', ';').trim()
                    original = before.takeIf { it.isNotEmpty() && it != title }
                    // после года — люди через «;»: если их больше одного,
                    // первый — режиссёр, остальные — актёры.
                    val people = inside.substring(y.range.last + 1).trim().trimStart(',', ';').trim()
                    if (people.isNotEmpty()) {
                        val blocks = people.split(';').map { it.trim() }.filter { it.isNotEmpty() }
                        if (blocks.size >= 2) {
                            director = blocks.first()
                            cast = blocks.drop(1).joinToString("; ")
                        } else {
                            cast = blocks.firstOrNull()
                        }
                    }
                } else {
                    // Without a year, the whole bracket text is taken as the original title.
                    original = inside.takeIf { it.isNotEmpty() }
                }
            }
            val note = rest.trimStart('—', '–', '-', ',', ':', ' ').trim().takeIf { it.isNotEmpty() }

            FoundMovie(title, original, year, watched, note = note, director = director, cast = cast)
        }.toList()

    // индекс закрывающей скобки от позиции 0 — с учётом вложений.
    // нет парной — до конца строки.
    private fun closing(s: String): Int {
        var depth = 0
        for (i in s.indices) {
            // For "(A (B) 1999) x" depth returns to 0 only at the ) after 1999.
            if (s[i] == '(') depth++
            if (s[i] == ')' && --depth == 0) return i
        }
        // Without a pair, the rest of the string counts as inside the brackets.
        return s.length
    }

    // ISO-дата с проверкой диапазонов: «25.13.2026» даст null.
    private fun day(y: String, m: String, d: String): String? {
        val mm = m.toIntOrNull()?.takeIf { it in 1..12 } ?: return null
        val dd = d.toIntOrNull()?.takeIf { it in 1..31 } ?: return null
        val yy = y.toIntOrNull()?.takeIf { it in 1900..2200 } ?: return null
        // "1.3.2026" gives "2026-03-01".
        return "$yy-${mm.toString().padStart(2, '0')}-${dd.toString().padStart(2, '0')}"
    }

    /**
     * Стабильный id в виде UUID из первых 16 байт SHA-256: по
     * [FoundMovie.kinopoiskId], если он есть, иначе по названию и году.
     */
    fun stableId(f: FoundMovie): String {
        // The kp: and t: prefixes keep the two key kinds apart. The same title and year always
        // give the same id. A missing year leaves the key ending in ":".
        val key = "zenmerex-movie:" +
            (f.kinopoiskId?.let { "kp:$it" } ?: "t:${MovieSearch.idName(f.title)}:${f.year ?: ""}")
        val b = Crypto.sha256(key.encodeToByteArray()).take(16)
        // Masking with 0xFF makes a negative byte print as two hex digits, e.g. -1 as "ff".
        val hex = b.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
        // 32 hex digits split 8-4-4-4-12.
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 32)}"
    }

    /**
     * Это ТОТ ЖЕ фильм? Сначала по WikiData, затем по Кинопоиску, если id есть
     * с обеих сторон; разные годы — разные фильмы; иначе решает совпадение
     * хотя бы одного нормализованного названия.
     */
    fun sameFilm(a: MovieItem, b: FoundMovie): Boolean {
        // WikiData id однозначно определяет фильм, даже при расхождении названий.
        if (a.wikidata != null && b.wikidata != null) return a.wikidata == b.wikidata
        // The Kinopoisk id decides only when WikiData ids aren't on both sides.
        if (a.kinopoiskId != null && b.kinopoiskId != null) {
            return a.kinopoiskId == b.kinopoiskId
        }
        // оба года есть и РАЗНЫЕ — это два разных фильма с одним названием.
        if (a.year != null && b.year != null && a.year != b.year) return false
        // Year mismatch was checked only when both years exist; otherwise the names alone decide.
        val names = listOfNotNull(a.title, a.original)
            .map { MovieSearch.norm(it) }
            .filter { it.isNotEmpty() }.toSet()
        // и название, и оригинал найденного сверяем со всеми именами записи.
        val foundNames = listOfNotNull(b.title, b.original)
            .map { MovieSearch.norm(it) }.filter { it.isNotEmpty() }
        return foundNames.any { it.isNotEmpty() && it in names }
    }

    /**
     * Сводит найденное в заметке с текущим списком. Новые фильмы заводятся,
     * у уже известных заполняются пустые поля и при необходимости уточняется
     * статус. Возвращает добавленные и изменённые записи и итог.
     */
    fun merge(
        list: Collection<MovieItem>, found: List<FoundMovie>, now: Long, by: String,
        /** Id нового фильма. */
        idFor: (FoundMovie) -> String = ::stableId,
        /** Запасной id, когда [idFor] уже занят. */
        newId: () -> String = { UUID.randomUUID().toString().lowercase() },
    ): Pair<List<MovieItem>, Result> {
        // Works on a copy; the caller's list isn't changed.
        val out = list.toMutableList()
        val touch = LinkedHashMap<String, MovieItem>() // добавленные и изменённые записи по id
        val fresh = HashSet<String>()
        var same = 0
        for (f in found) {
            // The search runs over out, which already holds records added in this loop. A film
            // repeated in the note merges into its first copy instead of being added twice.
            val idx = out.indexOfFirst { sameFilm(it, f) }
            if (idx < 0) {
                // The derived id can already be taken; newId keeps ids in out distinct.
                val id = idFor(f).let { base ->
                    if (out.any { it.id == base }) newId() else base
                }
                val added = MovieItem(
                    id, f.title, f.original, f.year, f.watched, f.rating, f.note,
                    f.director, f.cast, f.kinopoiskId,
                    now, now, by, by, f.status,
                    f.wikidata, f.imdbId, f.genres,
                )
                out.add(added)
                touch[id] = added
                fresh.add(id)
            } else {
                val old = out[idx]
                val upd = old.copy(
                    original = old.original ?: f.original?.takeIf { it != old.title },
                    year = old.year ?: f.year,
                    watched = old.watched ?: f.watched,
                    rating = old.rating ?: f.rating,
                    note = old.note ?: f.note,
                    director = old.director ?: f.director,
                    cast = old.cast ?: f.cast,
                    kinopoiskId = old.kinopoiskId ?: f.kinopoiskId,
                    // запись без отметки берёт статус заметки; оценка или дата
                    // просмотра из заметки означают, что фильм посмотрен.
                    status = when {
                        // A note status wins only for an unmarked record. A marked Watched record
                        // never changes status here.
                        old.unmarked && f.status != null -> f.status
                        old.unmarked && (f.rating != null || f.watched != null) ->
                            MovieStatus.Watched
                        // Want or Unsure becomes Watched when the note has a rating or date but no
                        // status of its own.
                        old.status in WATCHED_BY_FILE && f.status == null &&
                            (f.rating != null || f.watched != null) -> MovieStatus.Watched
                        else -> old.status
                    },
                    wikidata = old.wikidata ?: f.wikidata,
                    imdbId = old.imdbId ?: f.imdbId,
                    genres = old.genres ?: f.genres,
                    // отметка снимается, если заметка сказала о фильме хоть что-то.
                    unmarked = old.unmarked && f.status == null && f.rating == null && f.watched == null,
                )
                // A record added or changed earlier in this merge isn't counted as unchanged, so
                // total can be lower than found.size.
                if (upd != old) {
                    out[idx] = upd
                    touch[old.id] = upd
                } else if (old.id !in touch) same++
            }
        }
        // Filled counts ids changed but not added, each once. For three found entries (one new,
        // one filling a gap, one changing nothing) the result is (1, 1, 1).
        return touch.values.toList() to Result(fresh.size, touch.size - fresh.size, same)
    }

    /**
     * Дубли в списке: отдельные записи одного и того же фильма. В паре первой
     * идёт запись с наименьшим id, за ней — её дубли.
     */
    fun doubles(items: Collection<MovieItem>): List<Pair<MovieItem, List<MovieItem>>> {
        // Sorting by id puts the smallest id first in every group, so the keeper is the same on
        // every run.
        val known = items.sortedBy { it.id }
        // индекс записей по ключам — нормализованным именам и id каталогов.
        val byKey = HashMap<String, MutableList<MovieItem>>()
        known.forEach { m -> keysOf(m).forEach { byKey.getOrPut(it) { mutableListOf() }.add(m) } }
        val done = HashSet<String>()
        val out = mutableListOf<Pair<MovieItem, List<MovieItem>>>()
        for (keeper in known) {
            if (keeper.id in done) continue
            val group = (listOf(keeper) + nearDoubles(byKey, keeper))
                .distinctBy { it.id }.sortedBy { it.id }
            // Ids are sorted, so a group whose smallest id isn't the keeper was already handled
            // from that smaller id; skipping it keeps each group reported once, from its smallest
            // id.
            if (group.size < 2 || group.first().id != keeper.id) continue
            // группу предлагаем, только если все её записи попарно — один фильм.
            val strict = group.all { a -> group.all { b -> a.id == b.id || isSameDouble(a, b) } }
            // и если у её участников нет дублей вне группы.
            val closed = group.all { m -> nearDoubles(byKey, m).all { n -> group.any { it.id == n.id } } }
            // вся группа разобрана — её записи в другие группы не попадут.
            done.addAll(group.map { it.id })
            if (strict && closed) out.add(keeper to group.drop(1))
        }
        return out
    }

    /** Две записи — один фильм по тем же правилам, что [sameFilm]. */
    private fun isSameDouble(a: MovieItem, b: MovieItem): Boolean =
        sameFilm(a, FoundMovie(b.title, b.original, b.year, kinopoiskId = b.kinopoiskId, wikidata = b.wikidata))

    // записи с общим ключом, подтверждённые [isSameDouble].
    private fun nearDoubles(byKey: Map<String, List<MovieItem>>, m: MovieItem): List<MovieItem> =
        keysOf(m).flatMap { byKey[it].orEmpty() }
            .filter { it.id != m.id && isSameDouble(it, m) }.distinctBy { it.id }

    /** Ключи записи: нормализованные имена и id Кинопоиска и WikiData. */
    private fun keysOf(m: MovieItem): List<String> {
        val names = listOfNotNull(m.title, m.original)
            .map { MovieSearch.norm(it) }.filter { it.isNotEmpty() }.distinct()
        // The kp: and wd: prefixes keep catalog ids from colliding with name keys or with each
        // other.
        return names + listOfNotNull(m.kinopoiskId?.let { "kp:$it" }, m.wikidata?.let { "wd:$it" })
    }

    /**
     * Записи, похожие на [item] по названиям и году ([MovieSearch.alike]).
     * Записи, у которых WikiData id есть у обеих, не сравниваются.
     */
    fun alike(item: MovieItem, list: Collection<MovieItem>): List<MovieItem> {
        val names = listOfNotNull(item.title, item.original)
        return list.filter {
            // Pairs with WikiData ids on both sides are left out; sameFilm decides those by id.
            it.id != item.id && (it.wikidata == null || item.wikidata == null) &&
                MovieSearch.alike(names, item.year, listOfNotNull(it.title, it.original), it.year)
        }
    }

    /**
     * Сводит дубль в оставляемую запись: пустые поля заполняются из дубля,
     * заметки склеиваются, статус дубля берётся, если у оставляемой записи
     * нет отметки, а у дубля есть.
     */
    fun absorb(keeper: MovieItem, double: MovieItem): MovieItem {
        val note = when {
            double.note.isNullOrBlank() -> keeper.note
            // The double's note is dropped when the keeper's note already contains it; otherwise
            // the two are joined with a blank line.
            keeper.note?.contains(double.note.trim()) == true -> keeper.note
            keeper.note.isNullOrBlank() -> double.note
            else -> keeper.note.trimEnd() + "\n\n" + double.note.trim()
        }
        return keeper.copy(
            original = keeper.original ?: double.original?.takeIf { it != keeper.title },
            year = keeper.year ?: double.year,
            watched = keeper.watched ?: double.watched,
            rating = keeper.rating ?: double.rating,
            note = note,
            director = keeper.director ?: double.director,
            cast = keeper.cast ?: double.cast,
            kinopoiskId = keeper.kinopoiskId ?: double.kinopoiskId,
            status = if (keeper.unmarked && !double.unmarked) double.status else keeper.status,
            wikidata = keeper.wikidata ?: double.wikidata,
            imdbId = keeper.imdbId ?: double.imdbId,
            genres = keeper.genres ?: double.genres,
            // «не в каталоге» остаётся, только если так у обеих записей.
            notInCatalog = keeper.notInCatalog && double.notInCatalog,
            // без отметки — только если обе записи без отметки.
            unmarked = keeper.unmarked && double.unmarked,
        )
    }

    /**
     * Как [absorb], но если дубль отмечен и уже просмотрен, а оставляемая
     * запись не отмечена как просмотренная, берётся статус дубля.
     */
    fun together(keeper: MovieItem, double: MovieItem): MovieItem {
        val merged = absorb(keeper, double)
        // The double's status wins only when the double is marked and seen, and the keeper's
        // marked value isn't Watched or Rewatch.
        return if (!double.unmarked && keeper.marked !in SEEN_OR_REWATCH && double.state.seen) {
            merged.copy(
                status = double.status,
                unmarked = false,
            )
        } else merged
    }
}
