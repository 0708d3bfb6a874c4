/*
 * Выбирает путь пересылки по текущему снимку client.sessions: если сессии нет или People не
 * считает её чатом, срабатывает запасная ветка. Флаги hideCaptions и hideSender обрабатываются
 * здесь только на пути чата.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ForwardOutcome

/** Пересылка: цель-чат (из списка People) — через `forwardToPerson`, поздний
 *  исход уходит в поле вызывающего и в уведомление экрана; другая цель — через
 *  `forwarder`, а без него пересылка не выполняется. */
internal class ForwardAttempt(
    private val client: HappierClient,
    private val forwarder: (suspend (
        targetSessionId: String,
        fresh: ForwardRef,
        comment: String,
        options: ForwardOptions,
    ) -> ForwardOutcome)?,
    private val lateFailure: MutableState<String?>,
    private val ui: PeopleChatUi,
) {
    suspend operator fun invoke(
        target: String,
        fresh: ForwardRef,
        comment: String,
        options: ForwardOptions,
    ): ForwardOutcome {
        val t = client.sessions.value[target]
        return if (t != null && People.isChat(t)) {
            // Подписи убираются только на этом пути; forwarder получает fresh и options без
            // изменений.
            val ref = if (options.hideCaptions) fresh.withoutCaptions() else fresh
            // Колбэк может сработать после возврата исхода, поэтому текст ошибки пишется в
            // lateFailure и в ui.notice.
            forwardToPerson(client, target, ref, comment, options.hideSender) { failed ->
                lateFailure.value = failed.text
                ui.notice = failed.text
            }
        } else {
            // Без forwarder возвращается готовый ForwardOutcome с false в обоих флагах и
            // постоянным текстом, без обращения к клиенту.
            forwarder?.invoke(target, fresh, comment, options)
                ?: ForwardOutcome(false, "Не переслано: этот чат отсюда недоступен", false)
        }
    }
}
