/*
 * Lists background patterns as id–title pairs and resolves an id back to its title.
 */
package com.zenmerex.app.ui.theme

/** Узоры фона. */
object Patterns {
    class Pattern(val id: String, val title: String)

    /**
     * Ids should stay unique, because title takes the first entry whose id matches.
     */
    val all: List<Pattern> = listOf(
        Pattern("doodles", "Рисунки"),
        Pattern("cats_dogs", "Кошки и собаки"),
        Pattern("love", "Любовь"),
        Pattern("forest", "Лес"),
        Pattern("snowflakes", "Снежинки"),
        Pattern("unicorns", "Единороги"),
        Pattern("food", "Еда"),
        Pattern("games", "Игры"),
        Pattern("math", "Математика"),
        Pattern("mystic", "Мистика"),
        Pattern("space_cats", "Космокоты"),
        Pattern("space", "Космос"),
        Pattern("underwater", "Под водой"),
        Pattern("christmas", "Новый год"),
        Pattern("zoo", "Зоопарк"),
        Pattern("cats", "Кошки"),
    )

    /**
     * A null or unknown id, such as "lava", falls back to the generic title "Узор".
     */
    fun title(id: String?): String = all.find { it.id == id }?.title ?: "Узор"
}
