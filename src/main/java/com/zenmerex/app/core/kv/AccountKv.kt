package com.zenmerex.app.core.kv

/**
 * KV-бэкенд учётной записи пользователя: чтение строк по префиксу и пакетная мутация.
 */
interface AccountKv {
    /** Строки с ключами под [prefix]. */
    suspend fun list(prefix: String): List<KvRow>
    /** Пакетная мутация; результат — [KvWrite.Written] или [KvWrite.Conflict]. */
    suspend fun mutate(mutations: List<KvMutation>): KvWrite

    companion object {
        /** Лимиты контракта: строк на одно чтение и мутаций на один пакет. */
        const val LIST_LIMIT = 1000
        // Callers must split longer mutation lists into batches of at most 100; 250 mutations need
        // three calls.
        const val MUTATE_LIMIT = 100
    }
}
