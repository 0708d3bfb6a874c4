package com.zenmerex.app.core.player

import com.zenmerex.app.core.contracts.ChatRef
import java.io.File

/**
 * Элемент воспроизведения. Источник ленивый: файл добывается только через [fetch].
 */
class PlayItem(
    val id: String,
    val kind: PlayKind,
    /** Исходное имя файла. */
    val name: String,
    /** Заголовок; null — метка подставляется по виду. */
    val title: String? = null,
    val subtitle: String? = null,
    val durationMs: Long = 0,
    /** Амплитудные пики; может быть null. */
    val wave: ByteArray? = null,
    /** Чат-источник (chatId). */
    val chat: String? = null,
    /** Явный источник без разбора строк. */
    val source: ChatRef? = null,
    /** Время выпуска. */
    val at: Long = 0,
    /** Элемент ещё доступен. */
    val available: () -> Boolean = { true },
    /** Ключ кэша; по умолчанию равен [id]. */
    val cacheKey: String = id,
    /** Добывает локальную копию файла; как именно — задаёт вызывающая сторона. */
    val fetch: suspend ((File) -> File) -> File,
)
