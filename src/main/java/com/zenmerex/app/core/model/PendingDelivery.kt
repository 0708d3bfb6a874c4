package com.zenmerex.app.core.model

import com.zenmerex.app.core.net.HttpException
import kotlinx.serialization.json.JsonElement

/**
 * How a pending (queued) message presents on the client. Reads both the nested
 * `deliveryStatus` object and the flat `deliveryState` / `deliveryBlockedReason` fields.
 */
object PendingDelivery {

    /** Blocked reasons under which the agent may already have received the message. */
    private val mayHaveReachedAgent = setOf(
        "ambiguous_terminal_delivery",
        "delivery_outcome_uncertain",
        "unknown",
    )

    /** The delivery status: nested deliveryStatus.status, else flat deliveryState. */
    fun status(row: JsonElement?): String? =
        row.get("deliveryStatus").get("status").str ?: row.get("deliveryState").str

    /** Why a pending is blocked: flat deliveryBlockedReason, else nested reason (blocked only). */
    fun blockedReason(row: JsonElement?): String? =
        row.get("deliveryBlockedReason").str
            ?: row.get("deliveryStatus").let { d ->
                if (d.get("status").str == "blocked") d.get("reason").str else null
            }

    /**
     * Shown to the user when a delete gets a 409; the text points to stopping the chat if delivery
     * hangs.
     */
    const val DELETE_WHILE_DELIVERING =
        "Сообщение уже передаётся агенту — убрать его можно, когда доставка закончится. " +
            "Если оно зависло, остановите чат («Остановить» в профиле)"

    /**
     * Runs a pending delete; a 409 is rethrown as [DELETE_WHILE_DELIVERING]
     * instead of the bare code.
     */
    suspend fun <T> explainDelete(block: suspend () -> T): T {
        // The block runs once and its result passes through; it is not retried after a 409.
        try {
            return block()
        } catch (error: HttpException) {
            // Only 409 is translated, with the HttpException kept as cause; other codes and other
            // exception types propagate unchanged.
            if (error.code == 409) throw IllegalStateException(DELETE_WHILE_DELIVERING, error)
            throw error
        }
    }

    /** True only for a still-blocked row the agent may have acted on. */
    fun mayHaveReachedAgent(item: PendingItem): Boolean =
        isBlocked(item) && (item.deliveryBlockedReason ?: "unknown") in mayHaveReachedAgent

    /**
     * Either signal alone is enough: a row with a reason but another status still counts as
     * blocked. A blocked row with no reason is checked as "unknown", so mayHaveReachedAgent treats
     * it as possibly received.
     */
    fun isBlocked(item: PendingItem): Boolean =
        item.deliveryStatus == "blocked" || item.deliveryBlockedReason != null

    /** Human-readable text for a blocked reason. */
    fun reasonText(reason: String?): String = when (reason) {
        "ambiguous_terminal_delivery",
        "delivery_outcome_uncertain" -> "неизвестно, получил ли его агент"
        "steering_unavailable" -> "дополнить текущий ход сейчас нельзя"
        "conditional_steer_unavailable" -> "дополнить текущий ход сейчас нельзя"
        "terminal_composer_draft" -> "в окне команд агента есть несохранённый ввод"
        "provider_unavailable_before_acceptance" -> "сервис агента был недоступен"
        "provider_rejected_before_acceptance" -> "сервис агента не принял сообщение"
        "terminal_host_unreachable" -> "терминал агента недоступен"
        "runtime_config_blocked" -> "настройки агента не дают его запустить"
        "payload_too_large" -> "сообщение слишком большое"
        "attempt_expired_before_write" -> "доставка не успела начаться"
        "runtime_disposed_before_delivery" -> "агент остановился раньше, чем получил сообщение"
        "manual_user_handled" -> "отмечено как обработанное"
        "unsupported_action" -> "агент не поддерживает такой способ отправки"
        "invalid_prompt_text" -> "агент не принимает такой текст"
        // A null reason and any unlisted one, including "unknown", get this same text.
        null -> "причина неизвестна"
        else -> "причина неизвестна"
    }
}
