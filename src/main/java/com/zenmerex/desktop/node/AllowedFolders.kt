package com.zenmerex.desktop.node

/**
 * Правила разбора списка разрешённых папок: отделение служебных папок
 * от своих, разбор пути на имя и родителя и сводка для показа.
 */
object AllowedFolders {
    data class Folder(val path: String, val name: String, val parent: String, val note: String? = null)

    data class Split(val own: List<Folder>, val service: List<Folder>)

    /**
     * Делит папки на свои и служебные. Сама home пропускается, папки внутри home
     * считаются служебными (`assistants/<имя>` получает пометку), как и папки
     * внутри каталога `.happier`. Дубликаты сравниваются по [key].
     */
    fun split(home: String, folders: List<String>): Split {
        val homeKey = key(home)
        val own = mutableListOf<Folder>()
        val hidden = mutableListOf<Folder>()
        /**
         * Duplicates are matched by key, so entries differing only in slash direction, trailing
         * slash or case collapse, and the first spelling wins.
         */
        folders.distinctBy(::key).forEach { path ->
            val current = key(path)
            if (current == homeKey) return@forEach
            val item = folder(path)
            // The trailing slash in the prefix keeps a sibling such as "home2" from counting as
            // inside "home".
            if (current.startsWith("$homeKey/")) {
                val relative = current.removePrefix("$homeKey/").split('/')
                hidden += item.copy(
                    note = when {
                        // Only a folder exactly one level below "assistants" gets the note; deeper
                        // folders get none.
                        relative.size == 2 && relative[0] == "assistants" -> "папка ассистента"
                        else -> null
                    },
                )
                return@forEach
            }
            val segments = current.split('/')
            val marker = segments.indexOf(".happier")
            // Служебной считается только папка, лежащая внутри `.happier`, а не он сам
            if (marker in 0 until segments.lastIndex) hidden += item
            else own += item
        }
        return Split(own, hidden)
    }

    fun folder(path: String): Folder {
        // An all-separator path such as "/" is kept as is instead of becoming empty.
        val clean = path.trimEnd('\\', '/').ifEmpty { path }
        val separator = clean.lastIndexOfAny(charArrayOf('\\', '/'))
        if (separator < 0) return Folder(path, clean, "")
        // Для корня диска («C:») разделитель остаётся в имени родителя
        val parent = clean.substring(0, separator).let { part ->
            if (part.endsWith(':')) "$part${clean[separator]}" else part
        }
        // Example: "C:\\Users\\" gives parent "C:\\" and name "Users"; "/" gives parent "" and
        // name "/".
        val name = clean.substring(separator + 1).ifEmpty { clean }
        return Folder(path, name, parent)
    }

    /**
     * The count includes ZenmeRex itself: own folders a, b, c give (4, "ZenmeRex, a и ещё 2").
     */
    fun summary(split: Split): Pair<Int, String> {
        val names = listOf("ZenmeRex") + split.own.map { it.name }
        return names.size to names.take(2).joinToString(", ") +
            if (names.size > 2) " и ещё ${names.size - 2}" else ""
    }

    /**
     * "C:\\Data\\" and "c:/data" both become "c:/data".
     */
    fun key(path: String): String = path.replace('\\', '/').trimEnd('/').lowercase()

    fun without(folders: List<String>, path: String): List<String> {
        val target = key(path)
        return folders.filterNot { key(it) == target }
    }
}
