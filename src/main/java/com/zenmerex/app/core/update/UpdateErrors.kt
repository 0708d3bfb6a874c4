package com.zenmerex.app.core.update

import com.zenmerex.app.core.net.isConnectionFailure
import com.zenmerex.app.core.sync.FailureCauses

/**
 * Понимание отказов самообновления: в плашке пишем не latin-имя исключения,
 * а слова про сервер обновлений.
 */
object UpdateErrors {

    const val CUT_OFF = "соединение с сервером обновлений прервалось"
    const val UNREACHABLE = "сервер обновлений недоступен из сети этого компьютера"
    const val SERVER_BUSY = "сервер обновлений временно не отвечает"
    const val FAILED = "что-то пошло не так, подробности — в журнале"

    // Всё, что похоже на «сервер нельзя достать из сети».
    private val unreachable =
        setOf("UnknownHostException", "ConnectException", "NoRouteToHostException", "UnresolvedAddressException")

    private val httpCode = Regex("""HTTP (\d{3})""")
    private const val SERVER = "обновлений"

    /** Сигнатуры недоверенного сертификата в текстах исключений. */
    private val untrusted = Regex(
        "PKIX path building failed|unable to find valid certification path" +
            "|Trust anchor for certification path not found|CertPathValidatorException" +
            "|CertificateException|certificate_unknown",
        RegexOption.IGNORE_CASE,
    )

    /** Имена классов сертификатных ошибок: сверяем по простому имени, а не по типу. */
    private val certificateClasses = setOf(
        "CertPathValidatorException", "SunCertPathBuilderException",
        "CertPathBuilderException", "CertificateException",
    )

    /** Признак «нет места на диске» в разных формулировках. */
    private val diskFull = Regex(
        "No space left on device|not enough space on the disk|Недостаточно места на диске|ENOSPC",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Конкретная причина отказа по цепочке причин (до 8 звеньев) или null, когда она не распознана.
     * [reason] и [text] опираются на эту же функцию.
     */
    fun cause(error: Throwable): FailureCauses.Cause? {
        // The chain is capped at 8 links, so even a cyclic cause chain ends.
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        // Certificate signs are checked before disk-full, so a chain with both reports
        // CertificateUntrusted. Classes are matched by simple name, so subclasses with other names
        // are missed.
        if (chain.any { it::class.simpleName in certificateClasses || untrusted.containsMatchIn(it.message ?: "") })
            return FailureCauses.Cause.CertificateUntrusted
        if (chain.any { diskFull.containsMatchIn(it.message ?: "") }) return FailureCauses.Cause.DiskFull
        return null
    }

    /** Короткая причина отказа строчными буквами. */
    fun reason(error: Throwable): String {
        // A recognised cause wins over every network and HTTP check below.
        cause(error)?.let { return FailureCauses.reason(it, "ZenmeRex", SERVER) }
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        // Unreachable is checked before a cut-off connection, so a chain matching both reads as
        // UNREACHABLE.
        if (chain.any { it::class.simpleName in unreachable })
            return UNREACHABLE
        if (chain.any(::isConnectionFailure))
            return CUT_OFF
        // The first HTTP code found, outermost first, decides. "HTTP 503" or "HTTP 429" gives
        // SERVER_BUSY; "HTTP 404" gives "сервер обновлений отказал (код 404)".
        chain.firstNotNullOfOrNull { httpCode.find(it.message ?: "")?.groupValues?.get(1)?.toIntOrNull() }
            ?.let { code ->
                return if (code == 429 || code >= 500) SERVER_BUSY
                else "сервер $SERVER отказал (код $code)"
            }
        // Сообщение самого исключения — только если в нём есть кириллица, то есть текст наш собственный.
        val own = error.message?.trim()?.takeIf { m -> m.any { it in 'а'..'я' || it in 'А'..'Я' } }
        // Text up to the first ": " is dropped, or the whole message is kept if there is none:
        // "Ошибка: Файл повреждён" becomes "файл повреждён".
        own?.substringAfter(": ")?.replaceFirstChar { it.lowercase() }?.let { return it }
        return FAILED
    }

    /** Полный текст: на каком шаге упал, почему и что делать дальше. */
    fun text(what: String, error: Throwable, retrying: Boolean, again: String = "Повторить"): String =
        cause(error)?.let { "Не удалось $what. ${FailureCauses.text(it, "ZenmeRex", if (retrying) "подождите: попробуем ещё раз через пару минут" else "нажмите «$again»", SERVER)}" }
            ?: "Не удалось $what: ${reason(error)}. " +
            if (retrying) "Проверьте подключение — попробуем ещё раз через пару минут"
            else "Проверьте подключение и нажмите «$again»"

    /** Надпись на время ожидания перед докачкой: причина и через сколько секунд продолжим. */
    fun resuming(error: Throwable, waitMs: Long): String {
        // A generic FAILED is shown as CUT_OFF here.
        val why = reason(error).takeIf { it != FAILED }
            ?: CUT_OFF
        // Seconds round up: 1500 ms shows 2 s, 1000 ms shows 1 s, and 0 ms shows 0 s.
        return why.replaceFirstChar { it.uppercase() } +
            " — продолжу скачивание через ${(waitMs + 999) / 1000} с с того же места"
    }

    /** Цепочка причин целиком — для журнала. */
    fun detail(error: Throwable): String =
        generateSequence(error) { it.cause }.take(8)
            .joinToString(" ← ") { "${it::class.simpleName}: ${it.message}" }
}
