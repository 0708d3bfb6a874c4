/*
 * Turns a thrown send error into a retry decision and, separately, into a message for the user.
 * classify returns Transient for timeouts, I/O errors, ChatKeyNotReadyException, and HTTP or RPC
 * codes found in the two sets below; any other error is Permanent. OutboxPreparationException
 * decides by its own retryable flag.
 */
package com.zenmerex.app.core.outbox

import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.sync.ChatKeyNotReadyException
import com.zenmerex.app.core.sync.RpcException
import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException

// Failure classification + user-facing text; no Android dependencies. Network-ish things are
// Transient (retry); real server/auth rejections are Permanent (surface with a message).
object SendErrors {

    /**
     * The first matching branch wins: HTTP 503 is Transient and 400 is Permanent, and any unlisted
     * exception type falls to Permanent.
     */
    fun classify(error: Throwable): SendFailure = when (error) {
        is OutboxPreparationException -> if (error.retryable) SendFailure.Transient else SendFailure.Permanent
        is HttpException -> if (error.code in transientHttp) SendFailure.Transient else SendFailure.Permanent
        is TimeoutCancellationException, is IOException, is ChatKeyNotReadyException -> SendFailure.Transient
        is RpcException -> if (error.code in transientRpc) SendFailure.Transient else SendFailure.Permanent
        else -> SendFailure.Permanent
    }

    /**
     * ChatKeyNotReadyException and RpcException have no branch here, so they show their non-blank
     * message, else the class simple name, else an empty string.
     */
    fun describe(error: Throwable): String = when (error) {
        is OutboxPreparationException -> error.message.orEmpty()
        is HttpException -> when {
            error.code == 401 || error.code == 403 -> "Сервер не принял вход — войдите заново"
            error.code == 404 -> "Чат не найден на сервере"
            error.code == 413 -> "Сообщение слишком большое"
            error.code == 429 -> "Сервер просит подождать"
            // 429 is in transientHttp but is caught by the branch above, so this branch only
            // covers the other codes, such as 503.
            error.code in transientHttp -> "Сервер временно недоступен"
            else -> "Сервер отклонил сообщение (${error.code})"
        }
        is TimeoutCancellationException, is IOException -> "Нет связи с сервером"
        else -> error.message?.takeIf { it.isNotBlank() } ?: (error::class.simpleName ?: "")
    }

    private val transientHttp = setOf(408, 425, 429, 500, 502, 503, 504)
    /**
     * RPC codes are matched as exact strings against RpcException.code.
     */
    private val transientRpc = setOf("machine_reconnecting", "session_encryption_not_found")
}
