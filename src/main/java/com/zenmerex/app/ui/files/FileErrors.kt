package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.HttpException

/**
 * Честный текст ошибки файла. Без моков: пропал/удалён — «файл не найден», держать офлайн нечего.
 */
object FileErrors {

    /** Признаки «файла больше нет». Контекст определяет семантику (404 для скачивания). */
    private val MISSING = listOf(
        "no such file", "enoent", "not found", "не найден", "does not exist",
        "не существует", "нет такого файла",
    )

    /** Это «файл пропал/удалён», а не сбой сети/сервера? */
    fun isMissing(e: Throwable): Boolean {
        // A MediaReadException is decided only by its reason kind and never falls through to
        // message matching, so its text cannot make it count as missing.
        if (e is MediaReadException) return e.reason.kind == ActionFailureKind.NotFound
        if (e is HttpException && e.code == 404) return true
        // A null message matches no marker, so the error is treated as a failure, not as missing.
        val m = (e.message ?: "").lowercase()
        return MISSING.any { m.contains(it) }
    }

    /** Сообщение честное: либо «файл не найден», либо причина открытия. */
    fun text(e: Throwable, target: FileTarget): String = when {
        // Checked before isMissing, so even a NotFound read failure shows its own reason message
        // instead of the generic not-found text.
        e is MediaReadException -> e.reason.message
        isMissing(e) -> "Файл не найден: ${target.path}"
        else -> ErrorText.of(e, "Не удалось получить файл")
    }
}
