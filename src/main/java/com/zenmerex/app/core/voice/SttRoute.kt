package com.zenmerex.app.core.voice

import com.zenmerex.app.core.sync.SttConfig

/**
 * Куда идёт запись: на сервер, на компьютер чата или никуда — с объяснением почему.
 */
sealed interface SttRoute {
    data class Server(val config: SttConfig) : SttRoute

    /**
     * Built from the chat machine pair: first is the id, second the displayed name.
     */
    data class Machine(val machineId: String, val name: String) : SttRoute

    /** Ни сервера, ни готового компьютера: говорим, что сделать. */
    data class Unavailable(
        val message: String,
        val action: SttAction? = null,
        /** Идёт подготовка — показать прогресс, а не кнопку. */
        val waiting: Boolean = false,
    ) : SttRoute
}
