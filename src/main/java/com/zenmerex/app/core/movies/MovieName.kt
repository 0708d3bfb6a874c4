package com.zenmerex.app.core.movies

/**
 * Имя человека вместе с ролью [role], в которой его ищут у фильма.
 */
data class MovieName(val role: MovieRole, val name: String) {
    /**
     * Упоминается ли имя у фильма в этой роли: все слова имени должны встречаться
     * в одном из нормализованных имён, которые [role] даёт для [film].
     */
    fun matches(film: FoundMovie): Boolean {
        val heard = MovieSearch.words(name)
        // An empty name never matches.
        return heard.isNotEmpty() && role.of(film).any { name ->
            val known = MovieSearch.norm(name)
            // This is a substring check, so the word "ann" also matches inside "anna".
            heard.all { it in known }
        }
    }
}
