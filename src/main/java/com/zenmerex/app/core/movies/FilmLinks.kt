package com.zenmerex.app.core.movies

import com.zenmerex.app.core.net.formDecode
import com.zenmerex.app.core.net.formEncode

/**
 * Кликабельная ссылка на фильм: схема `zenmerex-movie:` с query-параметрами.
 * `t` (title) обязателен; `y` (год), `wd` (Wikidata), `kp` (Кинопоиск),
 * `im` (IMDb), `d` (режиссёр) — по мере наличия.
 */
object FilmLinks {
    const val SCHEME = "zenmerex-movie:"

    /** Разобранная ссылка на фильм. */
    data class Link(
        val title: String,
        val year: Int? = null,
        val wikidata: Long? = null,
        /** ID Кинопоиска. */
        val kinopoiskId: Long? = null,
        /** IMDb ID (`tt…`). */
        val imdbId: String? = null,
        val director: String? = null,
    ) {
        /** Проекция в [FoundMovie]; остальные поля — по умолчанию. */
        fun film() = FoundMovie(
            title = title, year = year, director = director,
            kinopoiskId = kinopoiskId, wikidata = wikidata, imdbId = imdbId,
        )
    }

    /** FoundMovie → ссылка. Режиссёр — главный (до запятой), пустой отсекается. */
    fun of(f: FoundMovie) = Link(
        title = f.title.trim(),
        year = f.year,
        wikidata = f.wikidata,
        kinopoiskId = f.kinopoiskId,
        imdbId = f.imdbId,
        director = f.director?.split(", ")?.firstOrNull()?.trim()?.ifEmpty { null },
    )

    /** Каноничный URL: параметры `wd`, `t`, `y`, `kp`, `im`, `d`; отсутствующие пропускаются. */
    fun url(l: Link): String {
        val q = buildList {
            l.wikidata?.let { add("wd=$it") }
            add("t=${l.title.formEncode()}")
            l.year?.let { add("y=$it") }
            l.kinopoiskId?.let { add("kp=$it") }
            l.imdbId?.let { add("im=$it") }
            l.director?.let { add("d=${it.formEncode()}") }
        }
        return SCHEME + q.joinToString("&")
    }

    /** Обратно: URL → ссылка, null на чужое/битое. */
    fun parse(url: String): Link? = runCatching {
        val u = url.trim()
        // The return is non-local: it exits parse with null, not just the runCatching block.
        if (!u.startsWith(SCHEME)) return null
        // Split on '&' before decoding values. A part without '=' is dropped, a repeated key keeps
        // its last value, and further '=' signs stay in the value.
        val q = u.removePrefix(SCHEME).split('&')
            .filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=').formDecode() }
        // A missing, blank or over-300-character title rejects the whole link. Any other bad field
        // is only dropped, so y=1869 gives a link with no year.
        val title = q["t"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 300 } ?: return null
        Link(
            title = title,
            year = q["y"]?.toIntOrNull()?.takeIf { it in 1870..2200 },
            wikidata = q["wd"]?.toLongOrNull()?.takeIf { it > 0 },
            kinopoiskId = q["kp"]?.toLongOrNull()?.takeIf { it > 0 },
            imdbId = q["im"]?.takeIf { Regex("tt\\d{4,10}").matches(it) },
            director = q["d"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 },
        )
    }.getOrNull()

    /** Метка для `[…]`: квадратные скобки в названии заменяются круглыми, чтобы не ломать markdown. */
    fun label(l: Link): String =
        l.title.replace('[', '(').replace(']', ')') + (l.year?.let { " ($it)" } ?: "")

    /** `🎬 [Дюна (2021)](zenmerex-movie:…) — Вильнёв`. */
    fun message(l: Link): String =
        "🎬 [${label(l)}](${url(l)})" + (l.director?.let { " — $it" } ?: "")

    // Поиск наших film-ссылок в тексте: ссылка тянется до пробела, `)`, `]` или `>`.
    private val IN_TEXT = Regex("""homeagent-movie:[^\s)\]>]+""")

    /** Все уникальные film-ссылки из текста; пустой список, если ни одной нет. */
    fun find(text: String): List<Link> {
        // A cheap substring check that skips the regex scan when the text has no film link.
        if (SCHEME !in text) return emptyList()
        // Duplicates are removed by data-class equality, and first-appearance order is kept. A
        // link from message stops before the closing ')'.
        return IN_TEXT.findAll(text).mapNotNull { parse(it.value) }.distinct().toList()
    }
}
