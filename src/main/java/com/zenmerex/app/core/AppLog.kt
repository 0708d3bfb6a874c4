package com.zenmerex.app.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory кольцевой буфер последних записей лога.
 * Кап 500 строк, каждое сообщение обрезается до 500 символов.
 * Если задан [sink], каждая запись также передаётся в него.
 */
object AppLog {
    private val buf = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized add.
     */
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    private fun add(level: String, tag: String, msg: String) = synchronized(this) {
        // Evicting before appending keeps the buffer at 500 entries or fewer.
        if (buf.size >= 500) buf.removeFirst()
        // Only the message is cut to 500 characters, so a full line can be longer because of the
        // time, level and tag.
        buf.addLast("${fmt.format(Date())} $level/$tag: ${msg.take(500)}")
    }

    // Получает уровень, тег, исходное сообщение и исключение; ошибки sink глотаются.
    @Volatile
    var sink: ((String, String, String, Throwable?) -> Unit)? = null

    fun i(tag: String, msg: String) {
        add("I", tag, msg)
        // runCatching means a failing sink never breaks the caller or the buffered entry.
        runCatching { sink?.invoke("I", tag, msg, null) }
    }

    fun w(tag: String, msg: String, e: Throwable? = null) {
        val suffix = e?.let { " — ${it::class.simpleName}: ${it.message}" } ?: ""
        add("W", tag, msg + suffix)
        // sink получает исключение отдельно, без суффикса в сообщении.
        runCatching { sink?.invoke("W", tag, msg, e) }
    }

    /**
     * Copying under the lock lets callers iterate while other threads keep logging.
     */
    fun snapshot(): List<String> = synchronized(this) { buf.toList() }
}
