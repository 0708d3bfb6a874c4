package com.zenmerex.app.core.net

/**
 * Решает, что делать при смене маршрута до сервера.
 *
 * [last] — прошлый адрес, через который уходил трафик до сервера, [now] — текущий,
 * или null, если маршрута нет. [woke] — только что проснулись после сна (скачок
 * системного времени).
 */
object NetworkRoute {

    enum class Step { None, Back, Check }

    /**
     * Order matters: a missing route wins over waking, and waking wins over a returning route, so
     * waking onto a new route gives Check, not Back.
     */
    fun step(last: String?, now: String?, woke: Boolean): Step = when {
        // маршрута нет — ничего не делаем, дождёмся нового
        now == null -> Step.None
        // только что проснулись после сна — проверяем соединение
        woke -> Step.Check
        // маршрута до сервера раньше не было, теперь он есть
        last == null -> Step.Back
        // трафик ушёл через другой адрес — проверяем соединение
        last != now -> Step.Check
        else -> Step.None
    }
}
