package com.zenmerex.app.ui.plans

import com.zenmerex.app.core.assistants.Assistants

/**
 * Определяет автора пункта по чату: без чата — сам пользователь, иначе
 * помощник этого чата или безымянный «Ассистент».
 */
class PlanAuthors(private val byChat: Map<String, Assistants.Assistant>) {

    fun of(chat: String?): PlanAuthor = if (chat == null) {
        ME
    } else {
        // A chat missing from byChat still yields an assistant author; only a null chat means the
        // user.
        byChat[chat]?.let { PlanAuthor(it.name, it.avatar, me = false) }
            ?: PlanAuthor("Ассистент", pack = null, me = false)
    }

    companion object {
        val NONE = PlanAuthors(emptyMap())
        val ME = PlanAuthor("Вы", pack = null, me = true)
    }
}
