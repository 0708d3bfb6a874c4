/*
 * Maps a chat's StatusView to short Russian status text. of gives the main label for each status
 * and returns null for Idle. note gives a terser label, adds the queued count, and returns null
 * when nothing is left. Both use paused for pause text.
 */
package com.zenmerex.app.ui

import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.StatusView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The one vocabulary for chat state. Idle chats say nothing.
 */
object StatusWords {
    fun of(v: StatusView, now: Long = System.currentTimeMillis()): String? = when (v.status) {
        ChatStatus.Asleep -> "спит"
        ChatStatus.NeedsYou -> if (v.asksPermission) "ждёт разрешения" else "ждёт вашего ответа"
        ChatStatus.Working -> if (v.waitsForAssistant) "ждёт ответа ассистента" else "работает"
        ChatStatus.Paused -> paused(v, now)
        ChatStatus.Background -> "ждёт в фоне"
        ChatStatus.Failed -> "ошибка"
        ChatStatus.Offline -> "компьютер не в сети"
        ChatStatus.Ready -> if (v.isAssignment) "поручение готово" else "готово, есть новое"
        ChatStatus.Idle -> null
    }

    /**
     * Parts are joined with " · ". For example, Background with background=3 and queued=2 gives
     * two parts, while Working with queued=0 joins to an empty string and so returns null.
     */
    fun note(v: StatusView, now: Long = System.currentTimeMillis()): String? =
        listOfNotNull(
            when (v.status) {
                ChatStatus.NeedsYou -> if (v.asksPermission) "ждёт разрешения" else null
                ChatStatus.Working, ChatStatus.Ready, ChatStatus.Idle -> null
                ChatStatus.Paused -> paused(v, now)
                ChatStatus.Asleep -> "спит"
                ChatStatus.Background -> if (v.background > 1) "ждёт в фоне: ${v.background}" else "ждёт в фоне"
                ChatStatus.Failed -> "ошибка"
                ChatStatus.Offline -> "не в сети"
            },
            if (v.queued > 0) "в очереди ${v.queued}" else null,
        ).joinToString(" · ").takeIf { it.isNotBlank() }

    private fun paused(v: StatusView, now: Long): String {
        val at = v.pausedUntil ?: return "пауза: лимит"
        // A missing end time, or one already reached, gives the same limit text.
        if (at <= now) return "пауза: лимит"
        // Pauses over 20 hours away also show day and month; 21 hours picks "d MMM, HH:mm".
        val format = if (at - now > 20L * 3_600_000) "d MMM, HH:mm" else "HH:mm"
        return "пауза до " + SimpleDateFormat(format, Locale.forLanguageTag("ru")).format(Date(at))
    }
}
