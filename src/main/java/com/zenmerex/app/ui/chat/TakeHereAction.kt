package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.ExternalOwner
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.TakeResult

/** Кнопка «забрать здесь»: забрать чат у внешнего владельца (takeFromExternal), потом поднять/продолжить здесь:
 *  direct-чат через adoptNativeSession, остальные — resumeSession/restartSession.
 *  Бросает [IllegalStateException] с готовым для пользователя [Exception.message] при любой ошибке.
 *  @param onHeld получает владельца, если чат занят, или null после успешного захвата. */
internal suspend fun takeHereAction(
    c: HappierClient,
    id: String,
    info: SessionInfo,
    takeOwner: ExternalOwner,
    onHeld: (ExternalOwner?) -> Unit,
    oursRan: Boolean,
) {
    // The take and adopt calls below all need the machine id, so fail early with the user message.
    val mid = info.machineId ?: error("нет компьютера")
    // A null result aborts before any take attempt is made.
    val (remote, source) = ExternalOwner.nativeOf(info.metadata, info.agent?.id)
        ?: error("не чат Claude")
    when (val r = c.takeFromExternal(mid, remote, source, takeOwner)) {
        TakeResult.Taken -> {
            // Null tells the caller the chat is no longer held elsewhere.
            onHeld(null)
            // Direct chats are adopted as a native session; others resume our session, or restart
            // it if ours already ran.
            if (info.isDirect) c.adoptNativeSession(mid, HappierClient.NativeSession("claude", remote, info.title, 0L, null, info.path, source))
            else if (!oursRan) c.resumeSession(id) else c.restartSession(id)
        }
        is TakeResult.Held -> {
            // Без известного владельца остаётся тот, у кого забирали.
            onHeld(r.owner ?: takeOwner)
            // Текст зависит от того, занят ли владелец ответом прямо сейчас.
            throw IllegalStateException(
                if (r.owner != null && !r.owner.idle)
                    "Claude там сейчас отвечает — дождитесь ответа или остановите его на ПК"
                else "Чат там открыт заново — попробуйте ещё раз"
            )
        }
        is TakeResult.Failed -> throw IllegalStateException(r.message)
    }
}
