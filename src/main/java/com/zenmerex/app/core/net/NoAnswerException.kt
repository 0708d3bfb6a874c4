package com.zenmerex.app.core.net

import java.io.IOException

/**
 * Сервер не ответил за [timeoutMs].
 */
class NoAnswerException(val timeoutMs: Long) :
    IOException("Нет ответа за ${timeoutMs / 1000} с")
