package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.HJson
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** Каталог фильмов, разобранный из JSON: тот же [MovieCatalog], но
 *  с поиском по названию. Весь список держит в памяти. */
class LoadedCatalog(val films: List<FoundMovie>) : MovieCatalog {
    /**
     * Pages count from 1, and 0 or a negative page returns the first page. Page 3 skips 100 films
     * and returns the next 50.
     */
    override suspend fun page(page: Int): List<FoundMovie> =
        films.drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE)

    /** Страница отобранных фильтром фильмов в порядке [ordered]. */
    override suspend fun page(page: Int, filter: MovieFilter): List<FoundMovie> =
        ordered(filter).drop((page - 1).coerceAtLeast(0) * PAGE).take(PAGE)

    /**
     * Отобранное фильтром ([chosen]) в порядке показа: по убыванию [FoundMovie.fame],
     * делённой на возраст фильма (делитель растёт на единицу каждые [AGE_HALF] лет).
     *
     * Если в фильтре выбраны годы, строки возвращаются как есть, без сортировки.
     * Последний результат запоминается для той же пары фильтра и года.
     */
    fun ordered(filter: MovieFilter, year: Int = LocalDate.now().year): List<FoundMovie> {
        // Only the latest filter and year pair is cached, and a new pair replaces it. A hit
        // depends on MovieFilter equality and on films never changing.
        order?.let { (k, v) -> if (k == (filter to year)) return v }
        val fresh = chosen(filter, year)
        // The rank is fame divided by 1 + age / 6. Fame 90 at 12 years old gives 90 / 3 = 30,
        // which ranks below fame 40 from this year.
        val result = if (filter.yearsChosen) {
            fresh
        } else {
            // Фильм без года считается текущим, будущие годы не дают бонуса.
            fresh.sortedByDescending { it.fame / (1.0 + (year - (it.year ?: year)).coerceAtLeast(0) / AGE_HALF) }
        }
        // The cache is also filled when years are chosen, so the unsorted list comes back for the
        // same pair.
        order = (filter to year) to result
        return result
    }

    private var order: Pair<Pair<MovieFilter, Int>, List<FoundMovie>>? = null

    /** Фильмы, подходящие под фильтр. Если в нём не выбраны ни годы, ни имена,
     *  отсекаются фильмы старше [FRESH_YEARS] лет (фильм без года считается текущим). */
    fun chosen(filter: MovieFilter, year: Int = LocalDate.now().year): List<FoundMovie> =
        films.filter { filter.matches(it) && (
            filter.yearsChosen || filter.namesChosen || (it.year ?: year) >= year - FRESH_YEARS
        ) }

    /** Поиск по названию: сначала фильмы, где все слова запроса входят в имена и год,
     *  причём те, чьё имя начинается со всего запроса, идут первыми. Если таких меньше
     *  [limit], добавляются фильмы, где слова совпали лишь приблизительно ([MovieSearch.near]). */
    fun search(query: String, limit: Int = 40): List<FoundMovie> {
        val words = MovieSearch.words(query)
        if (words.isEmpty()) return emptyList()
        // The whole normalized query is compared as a prefix against each normalized name, not
        // word by word.
        val whole = MovieSearch.norm(query) // весь запрос целиком

        val first = ArrayList<Int>(); val rest = ArrayList<Int>()
        for ((i, s) in searchable.withIndex()) {
            // Every query word must occur somewhere in the normalized names plus year, so a year
            // in the query narrows the results.
            if (!words.all { it in s.hay }) continue
            if (s.names.any { it.startsWith(whole) }) {
                // Once prefix matches alone reach the limit, the scan stops. Other matches stop
                // collecting at the limit, so found never exceeds it.
                first += i; if (first.size >= limit) break
            } else if (rest.size < limit) rest += i
        }
        val found = (first + rest).take(limit)
        // The approximate pass runs only when exact matches fall short. Indices already taken are
        // skipped, so no film appears twice.
        if (found.size < limit) {
            val taken = found.toHashSet()
            val slips = ArrayList<Int>()
            for ((i, s) in searchable.withIndex()) {
                if (i in taken) continue
                if (!words.all { w -> w in s.hay || MovieSearch.near(s.tokens, w) }) continue
                // The pass stops as soon as exact plus approximate matches reach the limit.
                slips += i; if (found.size + slips.size >= limit) break
            }
            return (found + slips).map { films[it] }            // точные — первыми, приблизительные — за ними
        }
        return found.map { films[it] }
    }

    /** Имена фильмов каталога. */
    val names: MovieNames by lazy { MovieNames(films) }

    /** Поле поиска: [hay] — нормализованные имена и год ([MovieSearch.norm]); [names] —
     *  нормализованные имена; [tokens] — слова имён, считаются при первом обращении. */
    private class Searchable(val hay: String, val names: List<String>, words: () -> List<String>) {
        /**
         * Tokens are built only when the approximate pass first reaches this film.
         */
        val tokens by lazy(words)
    }
    private val searchable by lazy {
        // Each entry's position equals the film's index in films, and search maps indices back
        // through that.
        films.map { f -> val n = names(f)
            Searchable(MovieSearch.norm((n + listOfNotNull(f.year?.toString())).joinToString(" ")),
                       n.map { MovieSearch.norm(it) }, { MovieSearch.tokens(n) }) }
    }

    /** Индексы по идентификаторам и нормализованному имени; при повторах остаётся первый фильм. */
    private val byKinopoisk = HashMap<Long, FoundMovie>()   // "kp"      → кинопоиск
    private val byImdb = HashMap<String, FoundMovie>()      // "im"      → imdb
    private val byWikidata = HashMap<Long, FoundMovie>()    // "q"       → wikidata
    private val byName = HashMap<String, MutableList<FoundMovie>>() // нормализованное имя → фильмы

    /**
     * This block must stay below the map declarations, because properties initialize in textual
     * order.
     */
    init {
        // With duplicate ids, putIfAbsent keeps the first film in list order.
        films.forEach { f -> f.kinopoiskId?.let { byKinopoisk.putIfAbsent(it, f) } }
        films.forEach { f -> f.imdbId?.let { byImdb.putIfAbsent(it, f) } }
        films.forEach { f -> f.wikidata?.let { byWikidata.putIfAbsent(it, f) } }
        films.forEach { f ->
            names(f).map { MovieSearch.norm(it) }.filter { it.isNotEmpty() }.distinct()
                .forEach { n -> byName.getOrPut(n) { mutableListOf() }.add(f) }
        }
    }

    /** Фильмы каталога с данным нормализованным именем. */
    fun named(norm: String): List<FoundMovie> = byName[norm].orEmpty()

    /** Фильм по идентификатору Wikidata. */
    fun film(wikidata: Long): FoundMovie? = byWikidata[wikidata]

    /** Фильм по идентификатору IMDb. */
    fun byImdb(id: String): FoundMovie? = byImdb[id]

    /** Фильм по идентификатору Кинопоиска. */
    fun byKinopoisk(id: Long): FoundMovie? = byKinopoisk[id]

    /** Фильм каталога, с которым [MovieLinker] связал элемент, если связь найдена. */
    override fun match(item: MovieItem): FoundMovie? =
        (MovieLinker.resolve(item, this) as? MovieLinker.Link.Found)?.film

    companion object {
        const val PAGE = 50 // размер страницы

        /** Версия формата каталога. */
        const val SCHEMA = 1L

        /** Насколько лет от текущего года фильм ещё попадает в выдачу без выбранных годов и имён. */
        const val FRESH_YEARS = 35

        /** Лет, за которые делитель популярности по возрасту растёт на единицу (см. [ordered]). */
        const val AGE_HALF = 6.0

        /** Названия фильма (основное, оригинальное, статьи Википедии) без повторов
         *  после [MovieSearch.norm]. */
        fun names(f: FoundMovie): List<String> =
            listOfNotNull(f.title, f.original,
                          f.ruWiki?.let(MovieSearch::article), f.enWiki?.let(MovieSearch::article)).distinctBy { MovieSearch.norm(it) }

        /** Разбор JSON-каталога с компактными ключами. */
        fun parse(bytes: ByteArray): LoadedCatalog {
            // A root that is not an object throws ClassCastException. A missing or different
            // schema throws IllegalStateException.
            val root = HJson.parseToJsonElement(bytes.decodeToString()) as JsonObject
            check((root["schema"] as? JsonPrimitive)?.longOrNull == SCHEMA) { "Неизвестный формат каталога фильмов" }
            return LoadedCatalog((root["films"] as? JsonArray).orEmpty().mapNotNull { film(it) })
        }

        private fun film(e: JsonElement): FoundMovie? {
            val o = e as? JsonObject ?: return null
            // A blank title also counts as missing, because text turns blank strings into null.
            val title = o.text("t") ?: return null // без названия фильм пропускается
            // Критики — массивы строк; нужны непустые первые два поля, источник «Кинопоиск» пропускается.
            val critics = (o["c"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonArray)?.map { e -> (e as? JsonPrimitive)?.contentOrNull.orEmpty() } }
                .filter { it.size >= 2 && it[0].isNotEmpty() && it[1].isNotEmpty()
                          && !Regex("кинопоиск|kinopoisk", RegexOption.IGNORE_CASE).containsMatchIn(it[0]) }
                .map { l -> Critic(l[0], l[1], l.getOrElse(2) { "" }) }
            // A non-integer year or a year outside 1870..2200 becomes null, which ordering and
            // chosen treat as the current year.
            val year = (o["y"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1870..2200 }
            val director = o.texts("d").joinToString(", ").takeIf { it.isNotEmpty() }
            // Zero or negative ids count as absent, so they never enter the id indexes.
            val kp = o.long("kp")?.takeIf { it > 0 }
            val wiki = o.long("q")?.takeIf { it > 0 }
            val imdb = o.text("im")?.takeIf { it.startsWith("tt") }
            val genre = o.texts("g").joinToString(", ").takeIf { it.isNotEmpty() }
            // cast holds at most two names, while stars receives the full list.
            val cast = o.texts("s").take(2).joinToString(", ").takeIf { it.isNotEmpty() }
            val ruWiki = o.text("ru")
            val enWiki = o.text("en")
            val aliases = o.texts("a").joinToString(", ").takeIf { it.isNotEmpty() }
            // A missing or non-integer vote count becomes 0.
            val votes = (o["n"] as? JsonPrimitive)?.intOrNull ?: 0
            return FoundMovie(title, o.text("o"), year, director = director, aliases = aliases, kinopoiskId = kp,
                              wikidata = wiki, imdbId = imdb, genres = genre, cast = cast, ruWiki = ruWiki,
                              enWiki = enWiki, critics = critics, stars = o.texts("s"), fame = votes)
        }

        /**
         * Non-primitive values and blank strings both yield null.
         */
        private fun JsonObject.text(k: String): String? =
            (this[k] as? JsonPrimitive)?.contentOrNull?.ifBlank { null }
        private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
        private fun JsonObject.texts(k: String): List<String> =
            (this[k] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.ifBlank { null } }
    }
}
