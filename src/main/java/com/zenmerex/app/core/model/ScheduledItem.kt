package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

/**
 * Отложенное сообщение. `status` — статус доставки, `failureCode` — код
 * причины сбоя. `trigger` — способ срабатывания (по умолчанию "at"),
 * `resumeAttempts` — счётчик попыток возобновления доставки.
 */
data class ScheduledItem(
    val localId: String,
    val text: String,
    val deliverAt: Long,
    val status: String,
    val failureCode: String?,
    val raw: JsonObject?,
    val trigger: String = "at",
    val resumeAttempts: Int = 0,
) {
    /** Вложения из `raw.meta`. */
    val attachments: List<AttachmentRef> get() = AttachmentRef.parse(raw["meta"])

    /**
     * Any status other than "scheduled" or "failed" is hidden regardless of the id sets; with both
     * sets empty, filtering is by status alone.
     */
    companion object {
        /**
         * Видимые элементы: в статусе "scheduled" или "failed", чей `localId`
         * нет ни в `committedIds`, ни в `pendingIds`.
         */
        fun visible(
            items: List<ScheduledItem>,
            committedIds: Set<String>,
            pendingIds: Set<String>,
        ): List<ScheduledItem> = items.filter { s ->
            (s.status == "scheduled" || s.status == "failed") &&
                s.localId !in committedIds && s.localId !in pendingIds
        }
    }
}
