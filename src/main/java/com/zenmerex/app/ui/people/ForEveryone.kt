package com.zenmerex.app.ui.people

/** Whether a kept row is one message to the room or not. [No] carries the reason in [No.why]. */
sealed interface ForEveryone {
    data object Yes : ForEveryone

    /**
     * A data class, so two No values with equal why compare equal.
     */
    data class No(val why: String) : ForEveryone

    /** Not answered yet. */
    data object Asking : ForEveryone
}

/**
 * Whether message [id] can be deleted for everyone: only one's own ([mine]), only while the server
 * answers ([online]), and in a [group] only the ones the server [allowed].
 */
internal fun forEveryone(group: Boolean, mine: Boolean, allowed: Set<String>, id: String, online: Boolean): ForEveryone = when {
    !mine -> ForEveryone.No("Удалить у всех можно только свои сообщения.")
    !online -> ForEveryone.No("Нет связи с сервером — удалить у всех сейчас нельзя.")
    group && id !in allowed -> ForEveryone.No("Это сообщение нельзя удалить у всех.")
    else -> ForEveryone.Yes
}
