package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient

/**
 * Переименовывает групповую сессию. Имя проходит нормализацию
 * [PeopleGroups.normalizeTitle]; если она не дала имени — ошибка.
 */
suspend fun renameGroup(client: HappierClient, sessionId: String, title: String) {
    // normalizeTitle returning null throws IllegalStateException here, so the rename request is
    // never sent.
    val name = PeopleGroups.normalizeTitle(title) ?: error("Назовите группу")
    // Sends the normalized name, not the raw title.
    client.renameGroup(sessionId, name)
}
