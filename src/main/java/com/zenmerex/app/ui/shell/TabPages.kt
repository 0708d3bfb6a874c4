package com.zenmerex.app.ui.shell

/** Идентификаторы «страниц», открываемых во вкладках вместо чатов.
 *  Все они начинаются с «@»; часть из них соответствует спейсам. */
object TabPages {
    const val SETTINGS = "@settings"
    const val INBOX = "@inbox"
    const val SEARCH = "@search"
    const val FOLDERS = "@folders"
    const val TASKS = "@tasks"
    const val APPS = "@apps"
    const val PLANS = "@plans"
    const val NOTES = "@notes"
    const val CONNECTORS = "@connectors"
    const val MOVIES = "@movies"
    const val GAMES = "@games"
    const val MEMORY = "@memory"
    const val PEOPLE = "@people"
    const val ASSISTANTS = "@assistants"

    private val SPACES = mapOf(
        Space.Apps to APPS, Space.Plans to PLANS, Space.Notes to NOTES,
        Space.Connectors to CONNECTORS, Space.Movies to MOVIES,
        Space.Games to GAMES, Space.Memory to MEMORY,
    )

    fun of(s: Space): String? = SPACES[s]

    fun spaceOf(chat: String): Space? = SPACES.entries.find { it.value == chat }?.key

    /**
     * Any id starting with @ is a page, even one not listed here; title returns null for it.
     */
    fun isPage(chat: String): Boolean = chat.startsWith("@")

    /** Короткое имя страницы или null, если это не известная страница. */
    fun title(chat: String): String? = when (chat) {
        // Assistants and People reuse Space labels but are not in SPACES, so of and spaceOf return
        // null for them.
        INBOX -> "Входящие"; FOLDERS -> "Папки"; ASSISTANTS -> Space.Assistants.label
        PEOPLE -> Space.People.label; SETTINGS -> "Настройки"; SEARCH -> "Поиск"; TASKS -> "Задачи"
        else -> spaceOf(chat)?.label
    }
}
