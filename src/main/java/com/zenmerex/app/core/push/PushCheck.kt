package com.zenmerex.app.core.push

import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonObject

/**
 * «Проверка уведомлений»: проверяет путь «телефон → сервер → телефон» по сокету
 * и путь «сервер → Apple → телефон», а итог разбирает в [outcome].
 */
object PushCheck {
    data class Outcome(val ok: Boolean, val lines: List<String>)

    /** Текущий адрес для уведомлений; null — адреса нет. */
    var token: () -> String? = { null }

    /** Без адреса уведомления не придут — тогда его отсутствие считается ошибкой. */
    var needsToken = false

    /** Показывает уведомление на самом телефоне: пустая строка или null — показано,
     *  иначе текст ошибки. */
    var local: ((title: String, text: String) -> String?)? = null

    const val TITLE = "ZenmeRex"
    const val TEXT = "Проверка уведомлений: всё работает"

    /**
     * Шлёт проверку с уникальным nonce, ждёт её возвращения по сокету не дольше
     * [waitMs] и, если она вернулась, показывает уведомление сам.
     *
     * Подписка на `client.pushTests` открывается до отправки, иначе быстрый ответ уйдёт мимо.
     */
    suspend fun run(client: HappierClient, waitMs: Long = 10_000): Outcome = coroutineScope {
        val nonce = "check-${UUID.randomUUID()}"
        val started = System.currentTimeMillis()
        // Matching on the unique nonce ignores echoes from earlier or concurrent checks. Null
        // means the echo did not arrive within waitMs.
        val back = async { withTimeoutOrNull(waitMs) { client.pushTests.first { it == nonce } } }
        // Gives the async waiter a chance to subscribe to pushTests before the request goes out,
        // so a fast reply is not missed.
        yield()
        val sentToken = token()
        val ask = runCatching { client.pushTest(nonce, sentToken) }
        // Without this, coroutineScope would keep waiting up to waitMs for an echo that can no
        // longer come.
        if (ask.isFailure) back.cancel()
        // The time counts from before the request, so it includes the request itself. Null if the
        // request failed or the echo timed out.
        val ms = if (ask.isSuccess) back.await()?.let { System.currentTimeMillis() - started } else null
        // Уведомление показываем сами, только если проверка вернулась по сокету.
        val show = local
        // Maps the callback's null (shown) to "", so that null here means no show was attempted.
        val mine = if (ms != null && show != null) show(TITLE, TEXT) ?: "" else null
        outcome(
            answer = ask.getOrNull(),
            error = ask.exceptionOrNull()?.let { ErrorText.of(it, "нет связи с сервером") },
            socketMs = ms,
            shown = mine,
            hasToken = sentToken != null,
            localShows = show != null,
            needsToken = needsToken,
        )
    }

    /** Чистый разбор ответа сервера, без сети. */
    fun outcome(
        answer: JsonObject?, error: String?, socketMs: Long?,
        shown: String?, hasToken: Boolean, localShows: Boolean, needsToken: Boolean = false,
    ): Outcome {
        val lines = mutableListOf<String>()
        var ok = true

        // A failed request yields exactly one line, and the socket, display and APNs checks are
        // skipped.
        if (answer == null) {
            // До сервера не достучались — дальше проверять нечего.
            return Outcome(false, listOf(
                "Сервер не ответил: ${error ?: "нет связи"}. Уведомления сейчас не дойдут.",
            ))
        }

        // With no echo and no local display, nothing is reported and ok stays unchanged.
        if (socketMs != null) {
            lines += "Связь с сервером есть: проверка вернулась через $socketMs мс."
        } else if (localShows) {
            // Сервер ответил на запрос, а по сокету проверка не вернулась.
            ok = false
            lines += "Проверка не вернулась по связи с сервером — пока приложение не " +
                "на связи, уведомления не придут."
        }

        // Путь «уведомления на телефон» — только если его вообще можно проверить.
        if (localShows && socketMs != null) {
            if (shown == "") lines +=
                "Уведомление показано — если его не видно, проверьте «Не беспокоить» и " +
                    "настройки уведомлений системы."
            else if (shown != null) {
                ok = false
                lines += "Показать не удалось: $shown."
            }
        }

        // Без `apns` в ответе сервер не знает этот телефон.
        val apns = answer["apns"].obj
        // Reported even though the APNs block below is skipped when no token was sent.
        if (needsToken && !hasToken) {
            ok = false
            lines += "Телефон не получил от Apple адрес для уведомлений: разрешите " +
                "уведомления ZenmeRex в «Настройках» iPhone и откройте приложение с интернетом."
        }
        // Without a token the server had nothing to send to Apple, so its apns answer is not
        // checked.
        if (hasToken) {
            if (apns == null) {
                ok = false
                lines += "Сервер не знает этот телефон — откройте приложение с интернетом, " +
                    "он запишется сам."
            } else when (apns["outcome"].str) {
                "sent" -> {
                    val sandbox = apns["environment"].str == "sandbox"
                    lines += "Apple приняла уведомление для этого телефона" +
                        (if (sandbox) " (тестовая сборка)" else "") +
                        ". Если оно не появилось, проверьте на телефоне: «Настройки» → " +
                        "«Уведомления» → ZenmeRex, режим «Фокус» и «Сводку уведомлений»."
                }
                "off" -> {
                    ok = false
                    lines += "На сервере не настроены уведомления для iPhone."
                }
                "unreachable" -> {
                    ok = false
                    lines += "Сервер не достучался до Apple — уведомления на iPhone сейчас не идут."
                }
                "refused" -> {
                    ok = false
                    lines += "Apple отказала: ${apnsReason(reason = apns["reason"].str, status = apns["status"].long)}."
                }
                else -> {
                    // A missing or unknown outcome is reported the same way as a missing apns
                    // object.
                    ok = false
                    lines += "Сервер не знает этот телефон — откройте приложение с интернетом, он запишется сам."
                }
            }
            // people == false — уведомления о людях выключены в приложении.
            if (apns?.get("people")?.bool == false) {
                lines += "Уведомления «Люди» на этом телефоне выключены в настройках приложения."
            }
        }

        // ok stays true only if no branch above recorded a failure.
        return Outcome(ok, lines)
    }

    /** Понятное объяснение отказа Apple; неизвестная причина отдаётся как есть, без причины — код ответа. */
    fun apnsReason(reason: String?, status: Long?): String = when (reason) {
        "BadDeviceToken" -> "телефон больше не принимает уведомления этой сборки — переустановите или откройте приложение"
        "Unregistered" -> "телефон больше не принимает уведомления этой сборки — переустановите или откройте приложение"
        "TopicDisallowed" -> "уведомления не для этого приложения — сообщите разработчику"
        "DeviceTokenNotForTopic" -> "уведомления не для этого приложения — сообщите разработчику"
        "InvalidProviderToken" -> "сервер не прошёл проверку Apple — сообщите разработчику"
        "ExpiredProviderToken" -> "сервер не прошёл проверку Apple — сообщите разработчику"
        "TooManyRequests" -> "слишком много уведомлений подряд — попробуйте через минуту"
        else -> reason ?: "код ${status ?: "?"}"
    }
}
