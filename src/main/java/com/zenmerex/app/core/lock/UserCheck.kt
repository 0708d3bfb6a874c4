/*
 * Represents a way to confirm the owner: confirm shows a prompt and returns a Result, and
 * AppLock.unlock decides from it whether to unlock. Confirmed and Unavailable unlock, Refused does
 * not, and AppLock returns Busy while a check is already running.
 */
package com.zenmerex.app.core.lock

/**
 * Подтверждение того, что перед экраном владелец.
 */
interface UserCheck {

    /** Название способа подтверждения. */
    fun method(): String?

    /** Показать запрос подтверждения с указанной причиной. */
    suspend fun confirm(reason: String): Result

    /** Обновить состояние способа; по умолчанию ничего не делает. */
    suspend fun refresh() {}

    /** Почему способ недоступен; null — доступен. */
    fun unavailable(): String?

    sealed interface Result {
        data object Confirmed : Result
        data class Refused(val text: String? = null) : Result
        data object Busy : Result
        data class Unavailable(val text: String) : Result
    }
}
