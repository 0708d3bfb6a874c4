package com.zenmerex.app.ui.assistants

/**
 * Команда, в которой живёт помощник: [chat] — id чата группы или `null`,
 * [title] — название.
 */
internal class TeamContext(
    val chat: String?,
    val title: String,
)
