package com.zenmerex.app.core.voice

/**
 * Accessor над persisted [DictationJob]-списком: blob читается через [load]
 * и пишется через [save], всё мутирует одно место.
 *
 * Каждый метод работает под sync-блоком на this; мутации читают свежее
 * состояние и сохраняют результат одним вызовом [save].
 */
class DictationJobStore(
    private val load: () -> String?,
    private val save: (String?, Pair<String, String>?) -> Boolean,
    val account: String,
) {
    /**
     * Every read decodes the blob afresh; an unreadable blob reads as empty, and the next save
     * overwrites it.
     */
    private fun all() = DictationJobs.decode(load())

    /** Транскрипты чата (кроме оставленных) в порядке createdAt. */
    fun forChat(chat: String): List<DictationJob> = synchronized(this) {
        all().filter { it.account == account && it.chat == chat && !it.left }
            .sortedBy { it.createdAt }
    }

    /** Оставленные транскрипты account'а. */
    fun left(): List<DictationJob> = synchronized(this) {
        all().filter { it.account == account && it.left }
    }

    fun get(id: String): DictationJob? = synchronized(this) {
        all().find { it.id == id && it.account == account }
    }

    /** Add-or-replace по id. */
    fun put(job: DictationJob): Boolean = synchronized(this) {
        change { jobs ->
            if (jobs.any { it.id == job.id }) jobs.map { if (it.id == job.id) job else it }
            else jobs + job
        }
    }

    fun remove(id: String): Boolean = synchronized(this) {
        change { jobs -> jobs.filterNot { it.id == id } }
    }

    /** RMВ одного job'а: f получает свежее (под локом) состояние. */
    fun update(id: String, f: (DictationJob) -> DictationJob): DictationJob? = synchronized(this) {
        // The nested synchronized on this is reentrant; get is account-scoped, so an id from
        // another account yields null and f never runs.
        val current = get(id) ?: return null
        val next = f(current)
        put(next)
        next
    }

    /**
     * Атомарный consume: под одним локом убирает job с [id], к остальным
     * job'ам этого account'а и чата применяет [then], и сохраняет результат
     * вместе с парой chat to text. Возвращает результат [save].
     */
    fun consume(
        id: String, chat: String, text: String,
        then: (DictationJob) -> DictationJob = { it },
    ): Boolean = synchronized(this) {
        val left = all().filterNot { it.id == id }
            .map { if (it.account == account && it.chat == chat) then(it) else it }
        // Writes even when no job changed, because the chat-to-text pair must still reach save; an
        // empty remainder is stored as null.
        save(DictationJobs.encode(left), chat to text)
    }

    /**
     * Переносит job'ы account'а с chat-key [from] на [to] под тем же локом,
     * включая left-транскрипты.
     */
    fun rekey(from: String, to: String) = synchronized(this) {
        change { jobs ->
            jobs.map { if (it.account == account && it.chat == from) it.copy(chat = to) else it }
        }
    }

    private fun change(f: (List<DictationJob>) -> List<DictationJob>): Boolean {
        val old = all()
        val new = f(old)
        // An unchanged list skips the write and counts as success, so removing an unknown id or a
        // no-op rekey returns true.
        return if (new == old) true else save(DictationJobs.encode(new), null)
    }
}
