package com.zenmerex.app.core.movies

/**
 * Жанры фильмов. Фильм попадает под жанр, если хоть один его
 * жанр содержит один из [roots] (корни, чтобы ловить варианты падежа и
 * множественного числа), и при этом не содержит ни одного из [not]. Так
 * «драма» ловит «Драма», но не «Мелодрама».
 */
enum class MovieGenre(
    val title: String,
    private val roots: List<String>,
    private val not: List<String> = emptyList(),
) {
    Animation("Мультфильмы", listOf("мульт", "анимац", "аниме")),
    Comedy("Комедия", listOf("комед", "пародия", "ситком")),
    /**
     * Multi-word roots work too, because the whole label is searched as one string.
     */
    SciFi("Фантастика", listOf("фантаст", "антиутоп", "постапокалипт", "киберпанк", "путешествиях во времени", "кайдзю")),
    Fantasy("Фэнтези", listOf("фэнтез", "сказк")),
    Adventure("Приключения", listOf("приключен", "пират", "сокровищ", "плаща и шпаги", "выживани")),
    Action("Боевик", listOf("боевик", "боевых искусств", "экшен", "шпион")),
    Thriller("Триллер", listOf("триллер")),
    Detective("Детектив", listOf("детектив", "тайна")),
    Crime("Криминал", listOf("криминал", "нуар", "ограблен", "гангстер", "тюрем")),
    Horror("Ужасы", listOf("ужас", "слэшер", "сплэттер", "зомби", "вампир", "привидени", "монстр")),
    /**
     * Without this exclusion every melodrama label would also count as drama.
     */
    Drama("Драма", listOf("драм"), not = listOf("мелодрам")),
    Romance("Мелодрама", listOf("мелодрам", "романтич")),
    Family("Семейное", listOf("семейн", "детск", "рождеств")),
    War("Военное", listOf("военн")),
    History("Историческое", listOf("историч", "пеплум", "средневеков", "костюмирован")),
    Biography("Биография", listOf("биограф")),
    Music("Музыка", listOf("музыкал", "мюзикл")),
    Sport("Спорт", listOf("спорт", "бокс")),
    Western("Вестерн", listOf("вестерн")),
    Documentary("Документальное", listOf("документ"));

    /** Подходит ли русская метка жанра [label] под этот жанр. */
    fun has(label: String): Boolean {
        // Roots are all lowercase, so lowercasing the label makes the match case-insensitive.
        val l = label.lowercase()
        // Match is by substring of the lowercased label, so "Мелодрама" contains "драм" and would
        // count as drama; the [not] list removes it. Here Drama gives false and Romance gives
        // true.
        return roots.any { l.contains(it) } && not.none { l.contains(it) }
    }

    /** Подходит ли фильм [film]: хоть один его жанр (метки через «, ») под жанр. */
    fun of(film: FoundMovie): Boolean =
        film.genres?.split(", ")?.any(::has) == true

    /**
     * Looks up by the enum constant name, not by [title]. An unknown name or null gives null.
     */
    companion object {
        /** Жанр по имени [name] или null, если такого нет. */
        fun of(name: String?): MovieGenre? = entries.firstOrNull { it.name == name }
    }
}
