/*
 * Turns chat items into the deletion request and into every text shown on the delete,
 * memory-choice and 30-day trash screens. On the delete path, shownOf, shownAfter and
 * messagesAfter pick which messages appear and how many are counted. platesAfter, refsOf and
 * messageRefFor build the MessageRef list kept in an Ask, and selected turns that Ask into a
 * ForgetMemory.Selected. title, body and sureWords word the dialogs from the Ask and the totals,
 * and the remaining functions format ForgetMemory.Trashed states for the trash. The object keeps
 * no state: only the clock default for now varies between calls.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural

/**
 * Удаление переписки и её памяти: отбор сообщений и тексты экранов удаления и корзины.
 */
object ChatForget {
    const val NO_LISTS = "Пока списка воспоминаний нет, убрать нельзя: так из памяти не пропадёт ничего, чего вы не выбрали."
    const val CONFIRM = "В корзину"
    const val DONE = "Перемещено в корзину на 30 дней"
    const val TRASH_ABOUT = "Удалённое лежит здесь 30 дней. Нажмите на воспоминание, чтобы прочитать его целиком: вернуть можно одно воспоминание или всё удаление. Потом это удаляется навсегда."
    const val TRASH_EMPTY = "В корзине пусто"
    const val TRASH_NOTHING_FOUND = "В корзине ничего не нашлось"
    const val RESTORE_ALL = "Вернуть всё удаление"
    const val RESTORE_ONE = "Вернуть это воспоминание"
    const val PURGE = "Удалить навсегда"
    const val PURGE_NO_COMPUTER = "Компьютер ассистента сейчас не отвечает, поэтому не узнать, сколько воспоминаний удалится. Удалить навсегда можно будет, когда он ответит: проверка повторяется сама, а можно нажать «Проверить снова»."
    const val PURGE_NO_COUNT = "Компьютер ассистента не сказал, сколько воспоминаний в этом удалении. Удалить навсегда можно будет, когда он скажет точно: проверка повторяется сама, а можно нажать «Проверить снова»."
    const val PURGE_AGAIN = "Проверить снова"
    const val PURGE_NOT_KNOWN = "Не удалено: сколько воспоминаний удалится, сейчас не узнать — попробуйте, когда компьютер ассистента ответит"
    const val PURGE_CHECKING = "Уточняю, что удалится: компьютер ассистента ещё сверяет корзину с сервером. Как только он закончит, здесь будет точно сказано, сколько воспоминаний удалится."
    const val READING = "Компьютер ассистента ещё сверяет корзину с сервером — воспоминания удалений появятся здесь, как только он закончит."
    const val PURGE_GONE = "Этого удаления в корзине уже нет — корзина обновлена"

    const val EMPTIED = "Воспоминания этого удаления не сохранились: их стёрла прежняя версия программы на компьютере ассистента. Вернуть можно только сообщения."

    const val KEPT_TITLE = "Не удалено — осталось в памяти"
    const val KEPT_ABOUT = "Вы отметили эти воспоминания, но они не удалены и в корзину не попали: в памяти есть такая же запись, и нельзя точно сказать, какую из них убирать. Поэтому не удалено ничего — они в памяти ассистента, как были."
    const val KEPT_LINE = "не удалено · в памяти ассистента"

    const val LIMITS = "На компьютере ассистента могут остаться старые записи этого разговора, которые нейросеть сохранила у себя сама: ZenmeRex удаляет там только то, что точно относится к этому чату. Если он увидит, что что-то осталось, это будет в настройках ассистента: «Контекст» → «Журнал»."

    /**
     * Milliseconds in one day, used by leftWords to turn the remaining time into whole days.
     */
    private const val DAY_MS = 86_400_000L

    /**
     * Сообщение в том виде, в каком его видел человек: автор, время, текст.
     * [at] — ноль, когда времени нет: тогда строка показывает только автора.
     */
    data class Shown(
        val key: String,
        val author: String,
        val at: Long,
        val text: String,
    )

    /**
     * A pending deletion carried from the chosen message to the dialogs and to selected. count and
     * after decide the wording of title, body and sureWords, and refs supply the message numbers.
     */
    data class Ask(
        val refs: List<HappierClient.MessageRef>,
        /** `null` — удаляются отдельные сообщения, иначе всё после этого места. */
        val after: Long?,
        val count: Int,
        /** Остановит ли удаление ответ, который ассистент пишет сейчас. */
        val stopsAnswer: Boolean,
        /** То, что удаляется, — для показа. */
        val messages: List<Shown> = emptyList(),
    )

    /**
     * Only User and AgentText items produce a Shown, and every other item gives null so callers
     * can drop it with mapNotNull. A User item that came from another chat is credited to its
     * name, then its title, then a fixed label. A User item with no source is credited to the
     * user.
     */
    fun shownOf(item: ChatItem, assistant: String): Shown? = when (item) {
        is ChatItem.User -> Shown(
            item.key,
            item.from?.let { it.name ?: it.title ?: "Другой чат" } ?: "Вы",
            item.createdAt,
            item.text.ifBlank {
                // Blank text falls back to a forwarded label, then to the attachment names joined
                // by commas, and otherwise stays empty.
                if (item.forward != null) "Пересланные сообщения"
                else if (item.attachments.isNotEmpty()) item.attachments.joinToString(", ") { it.name }
                else ""
            },
        )
        is ChatItem.AgentText -> Shown(item.key, assistant, item.createdAt, item.text)
        else -> null
    }

    /**
     * Uses the same filter as messagesAfter, so the listed messages match the count in the dialog.
     * A User item with a non-null state is left out, and a missing seq counts as -1. For example,
     * with seq 10, an item numbered 11 is listed, while items numbered 10 or with no number are
     * not.
     */
    fun shownAfter(items: List<ChatItem>, seq: Long, assistant: String): List<Shown> =
        items.filter { i ->
            when (i) {
                is ChatItem.User -> i.state == null && (i.seq ?: -1) > seq
                is ChatItem.AgentText -> (i.seq ?: -1) > seq
                else -> false
            }
        }
            .mapNotNull { shownOf(it, assistant) }

    /**
     * When at is zero or negative, only the author is shown, because there is no time to format.
     */
    fun byline(m: Shown, now: Long = System.currentTimeMillis()): String =
        if (m.at > 0) "${m.author} · ${MessageTime.label(m.at, now)}" else m.author

    fun countWords(count: Int) = "$count ${ruPlural(count, "сообщение", "сообщения", "сообщений")}"

    /**
     * Drops duplicate seq values, because a message and its plates can share a number. upTo is
     * passed only in "everything after" mode and is null for single messages even when the caller
     * gives it.
     */
    fun selected(
        sessionId: String,
        ask: Ask,
        upTo: Long? = null,
        batch: String? = null,
    ): ForgetMemory.Selected = ForgetMemory.Selected(
        sessionId,
        ask.refs.map { it.seq }.distinct(),
        ask.after,
        // Граница просмотренного нужна только при удалении всего после места
        if (ask.after != null) upTo else null,
        batch,
    )

    /** Ссылка на само сообщение и на плашки памяти, что шли за ним; без своей ссылки — ничего. */
    fun refsOf(item: ChatItem, rowOf: (String) -> Pair<String, Long>?, plates: List<ChatItem.MemoryTrace> = emptyList()): List<HappierClient.MessageRef> {
        // A User item gets its own ref only when its state is null and its key does not start with
        // "out-". An AgentText item is looked up by rowId when one exists, and by its key
        // otherwise.
        val own = when (item) {
            is ChatItem.User -> if (item.state == null && !item.key.startsWith("out-"))
                messageRefFor(rowOf, item.key, item.localId, item.seq) else null
            is ChatItem.AgentText -> messageRefFor(rowOf, item.rowId ?: item.key, null, item.seq)
            else -> null
        }
        // Without a ref for the message itself, its plates are not deleted either.
        if (own == null) return emptyList()
        // Plates have no seq of their own, so each one needs a row from rowOf. Plates with no row
        // are dropped.
        return listOf(own) + plates.mapNotNull { messageRefFor(rowOf, it.key, null, null) }
    }

    /** Плашки памяти сразу за запросом — до следующего сообщения. */
    fun platesAfter(items: List<ChatItem>, item: ChatItem): List<ChatItem.MemoryTrace> {
        // Plates belong only to a user request, so any other item has none.
        if (item !is ChatItem.User) return emptyList()
        // The item is found by key. If it is not in the list, it has no plates.
        val at = items.indexOfFirst { it.key == item.key }
        if (at < 0) return emptyList()
        // Scans forward until the next User or AgentText item and keeps only the MemoryTrace items
        // on the way. For example, [User a, Trace t1, X, Trace t2, AgentText b, Trace t3] gives
        // [t1, t2].
        return items.drop(at + 1)
            .takeWhile { it !is ChatItem.User && it !is ChatItem.AgentText }
            .filterIsInstance<ChatItem.MemoryTrace>()
    }

    /**
     * Counts with the same rule as shownAfter, so this count and that list stay in step.
     */
    fun messagesAfter(items: List<ChatItem>, seq: Long): Int =
        items.count { i ->
            when (i) {
                is ChatItem.User -> i.state == null && (i.seq ?: -1) > seq
                is ChatItem.AgentText -> (i.seq ?: -1) > seq
                else -> false
            }
        }

    /**
     * "Everything after" mode takes priority over count. A count of 0 or 1 gets the single-message
     * title.
     */
    fun title(ask: Ask): String =
        if (ask.after != null) "Удалить всё после этого?"
        else if (ask.count <= 1) "Удалить сообщение?"
        else "Удалить ${ask.count} ${ruPlural(ask.count, "сообщение", "сообщения", "сообщений")}?"

    fun body(ask: Ask, assistant: String): String {
        val gone = when {
            // In "everything after" mode with nothing counted, the text gives no number.
            ask.after != null && ask.count == 0 ->
                "Разговор вернётся к этому месту: всё после него пропадёт на всех ваших устройствах, а $assistant это забудет"
            ask.after != null ->
                "Разговор вернётся к этому месту: ${ask.count} ${ruPlural(ask.count, "сообщение", "сообщения", "сообщений")} после него ${if (ask.count == 1) "пропадёт" else "пропадут"} на всех ваших устройствах, а $assistant ${if (ask.count == 1) "его" else "их"} забудет"
            ask.count <= 1 ->
                "Сообщение пропадёт на всех ваших устройствах, а $assistant его забудет"
            else ->
                "Сообщения пропадут на всех ваших устройствах, а $assistant их забудет"
        }
        // The warning about the answer being written now is added after a blank line, and only
        // when stopsAnswer is set.
        val interrupt = if (ask.stopsAnswer)
            "\n\nОтвет, который $assistant пишет сейчас, остановится."
        else ""
        return "$gone — разговор продолжится без этого. Что убрать из памяти, вы выберете на следующих шагах. Всё это 30 дней пролежит в корзине — оттуда можно вернуть.$interrupt"
    }

    /**
     * The Messages step has no explanation text, so it returns an empty string. emptyWords does
     * the same.
     */
    fun listWords(step: ForgetMemory.Step): String = when (step) {
        ForgetMemory.Step.Direct ->
            "Это записано в память из этих сообщений. Отмеченное уйдёт в корзину вместе с ними, неотмеченное останется. Записанное не только из них не отмечено — отметьте, если это тоже нужно убрать."
        ForgetMemory.Step.Related ->
            "Это память нашла рядом, как «Вспомнилось». Записано не из этих сообщений — отметьте только то, что тоже нужно убрать."
        ForgetMemory.Step.Messages -> ""
    }

    fun emptyWords(step: ForgetMemory.Step): String = when (step) {
        ForgetMemory.Step.Direct -> "Из этих сообщений в памяти ничего не записано."
        ForgetMemory.Step.Related -> "Похожих воспоминаний память не нашла."
        ForgetMemory.Step.Messages -> ""
    }

    fun chosenWords(chosen: Int, of: Int) = "Выбрано $chosen из $of"

    /** Строка записи в списке памяти: вид, раздел, время, память и пометка, если записано не только отсюда. */
    fun recordLine(r: ForgetMemory.Record, now: Long = System.currentTimeMillis()): String = listOfNotNull(
        ForgetMemory.kindWord(r.kind),
        r.where?.let(::whereWords),
        r.at?.let { MessageTime.label(it, now) },
        ForgetMemory.memoryWord(r.memory),
        if (r.alone == false) "не только из этих сообщений" else null,
    ).joinToString(" · ")

    fun whereWords(where: String) =
        "раздел «$where»"

    fun sureWords(ask: Ask, totals: ForgetMemory.Totals): String {
        // In "everything after" mode, a total of zero messages is worded as all messages after the
        // chosen one, not as 0.
        val messages = if (ask.after != null && totals.messages == 0)
            "все сообщения после выбранного"
        else "сообщений — ${totals.messages}"
        val memories = if (totals.memories == 0) "из памяти — ничего"
        else "воспоминаний — ${totals.memories} (из этих сообщений — ${totals.direct}, связанных — ${totals.related})"
        return "В корзину на 30 дней уйдёт: $messages; $memories. Всё, что не отмечено, останется. " +
            "Вернуть можно, пока не вышел срок: меню чата → «Корзина». Потом это удалится навсегда."
    }

    fun trashedWords(t: ForgetMemory.Trashed): String {
        // The checks run in order: a failed return (back), then a surviving permanent delete
        // (ended), then the normal summary. In the first two cases, a null inTrash drops the
        // count.
        if (t.back != null) return t.inTrash?.let { "Не вернулось при возврате: ${memoriesWords(it)}" }
            ?: "Не вернулось при возврате"
        if (t.ended != null) return t.inTrash?.let { "Сохранилось после удаления навсегда: ${memoriesWords(it)}" }
            ?: "Сохранилось после удаления навсегда"
        val messages = countWords(t.messages)
        // A null inTrash means the memory count is unknown, so only the messages are named. A
        // value of 0 says explicitly that nothing was taken from memory.
        return t.inTrash?.let { n ->
            if (n == 0) "$messages, из памяти — ничего" else "$messages и ${memoriesWords(n)}"
        } ?: messages
    }

    fun memoriesWords(n: Int) = "$n ${ruPlural(n, "воспоминание", "воспоминания", "воспоминаний")}"

    fun leftWords(until: Long, now: Long = System.currentTimeMillis()): String {
        // When the deadline has been reached or passed, the result is "срок вышел".
        val left = until - now
        if (left <= 0) return "срок вышел"
        // неполный день считается целым
        val days = ((left + DAY_MS - 1) / DAY_MS).toInt()
        return if (days <= 1) "последний день" else "осталось $days ${ruPlural(days, "день", "дня", "дней")}"
    }

    fun deletedWords(t: ForgetMemory.Trashed, now: Long) =
        "Удалено ${MessageTime.label(t.at, now)} · ${leftWords(t.until, now)}"

    fun keptWords(t: ForgetMemory.Trashed, now: Long) =
        "удалено ${MessageTime.dayLabel(t.at, now)} · хранится до ${MessageTime.dayLabel(t.until, now)}"

    fun trashedLine(m: ForgetMemory.TrashedMemory, now: Long): String = listOfNotNull(
        ForgetMemory.kindWord(m.kind),
        m.where?.let(::whereWords),
        m.at?.let { "записано ${MessageTime.dayLabel(it, now)}" },
        ForgetMemory.memoryWord(m.memory),
    ).joinToString(" · ")

    /**
     * A record whose text was not kept whole gets a placeholder. Otherwise a non-blank title is
     * used. Failing that, the text is used with whitespace runs collapsed to single spaces and cut
     * to 80 characters plus "…".
     */
    fun trashedName(m: ForgetMemory.TrashedMemory): String = when {
        !m.whole -> "Текст не сохранился"
        m.title.isNotBlank() -> m.title
        else -> Regex("\\s+").replace(m.text, " ").trim()
            .let { if (it.length > 80) it.take(80).trimEnd() + "…" else it }
    }

    /**
     * A null inTrash means the memory count is unknown, so the text promises the whole deletion
     * back. A value of 0 mentions messages only. Any other value reuses trashedWords.
     */
    fun restoreAllWords(t: ForgetMemory.Trashed): String = when (val inTrash = t.inTrash) {
        null -> "Вернётся всё удаление: ${countWords(t.messages)} — в чат, его воспоминания — в память ассистента"
        0 -> "Вернутся ${countWords(t.messages)} — в чат"
        else -> "Вернутся ${trashedWords(t)}: сообщения — в чат, воспоминания — в память"
    }

    fun restoreOneWords(t: ForgetMemory.Trashed, now: Long) =
        "Остальное из этого удаления останется в корзине до ${MessageTime.dayLabel(t.until, now)}, потом удалится навсегда."

    /**
     * When the memory count is null, it is explained as unknown instead of shown as a number.
     */
    fun purgeWords(t: ForgetMemory.Trashed): String {
        val memories = t.inTrash?.let { "воспоминаний — $it" }
            ?: "воспоминания этого удаления — сколько их, сейчас не узнать: компьютер ассистента не отвечает"
        // When t.left is set, only the memories are purged. The message line then depends on back:
        // a non-null back means the messages are already back in the chat, otherwise they were
        // deleted earlier.
        return if (t.left) "Из корзины навсегда удалится: $memories. Вернуть это будет нельзя. " +
            if (t.back != null) "Сообщения этого удаления уже в чате — они останутся."
            else "Сообщений этого удаления уже нет — они удалены раньше."
        else "Из корзины навсегда удалится: сообщений — ${t.messages}; $memories. Вернуть это будет нельзя. То, что вы уже вернули, останется."
    }

    /** Почему корзина не показывает воспоминания; `null` — показывает. */
    fun computerWords(said: ForgetMemory.ComputerSaid): String? = when (said) {
        // Only Records lets the trash list memories, so only Records returns null.
        ForgetMemory.ComputerSaid.Records -> null
        ForgetMemory.ComputerSaid.Reading -> READING
        ForgetMemory.ComputerSaid.Nothing ->
            "Компьютер ассистента не отвечает — воспоминания из корзины сейчас не показать. Сообщения видны, всё удаление можно вернуть."
        ForgetMemory.ComputerSaid.Counts ->
            "Компьютер ассистента пока показывает только число воспоминаний — обновите его, чтобы читать их здесь и возвращать по одному."
    }

    /**
     * A null inTrash is treated as 0, so it gets the plural wording. Only exactly one memory gets
     * the singular text.
     */
    fun backWords(t: ForgetMemory.Trashed, now: Long): String =
        if ((t.inTrash ?: 0) == 1)
            "Сообщения этого удаления уже вернулись в чат, а это воспоминание — нет: на своё место в памяти оно не встало. Оно лежит здесь до ${MessageTime.dayLabel(t.until, now)} — его можно открыть и прочитать, попробовать вернуть ещё раз или удалить навсегда."
        else "Сообщения этого удаления уже вернулись в чат, а эти воспоминания — нет: на своё место в памяти они не встали. Они лежат здесь до ${MessageTime.dayLabel(t.until, now)} — их можно открыть и прочитать, попробовать вернуть ещё раз или удалить навсегда."

    fun endedWords(t: ForgetMemory.Trashed, now: Long): String =
        "Сообщения этого удаления уже удалены навсегда, а воспоминания компьютер ассистента сохранил: нельзя было точно сказать, что они из этого удаления. Они лежат здесь до ${MessageTime.dayLabel(t.until, now)} — их можно открыть и прочитать, вернуть в память или удалить навсегда."

    /** Итог возврата всего удаления; `null` — вернулось целиком. */
    fun wholeBackWords(w: ForgetMemory.WholeBack, now: Long): String? = when (w) {
        // A Refused result shows the reason it carries, unchanged.
        ForgetMemory.WholeBack.Whole -> null
        is ForgetMemory.WholeBack.Refused -> w.why
        is ForgetMemory.WholeBack.Partial ->
            "Сообщения вернулись в чат, но не все воспоминания: ${memoriesWords(w.left)} " +
                if (w.left == 1) "не вернулось на своё место в памяти. Ничего не потеряно: до ${MessageTime.dayLabel(w.until, now)} оно лежит в корзине — там его можно открыть и попробовать вернуть ещё раз."
                else "${ruPlural(w.left, "не вернулось", "не вернулись", "не вернулись")} на своё место в памяти. Ничего не потеряно: до ${MessageTime.dayLabel(w.until, now)} они лежат в корзине — там их можно открыть и попробовать вернуть ещё раз."
        ForgetMemory.WholeBack.Pending ->
            "Сообщения вернулись в чат. Воспоминания компьютер ассистента ещё возвращает — загляните в корзину чуть позже."
        ForgetMemory.WholeBack.NoComputer ->
            "Сообщения вернулись в чат. Компьютер ассистента сейчас не отвечает — если с ними удалялись воспоминания, они вернутся, когда он появится в сети."
        ForgetMemory.WholeBack.Emptied ->
            "Сообщения вернулись в чат. Воспоминания этого удаления не вернутся: их стёрла прежняя версия программы на компьютере ассистента."
    }

    /** Что известно об источнике воспоминания. */
    sealed interface SourceSeen {
        /** Сообщения источника: из корзины ([inTrash]) или из чата. */
        data class Here(val messages: List<ForgetMemory.TrashedMessage>, val inTrash: Boolean) : SourceSeen
        /**
         * The source is another memory, and name is its readable title, or null when it is not
         * among the records in the trash.
         */
        data class Memory(val name: String?) : SourceSeen
        /** Источник в другом чате. */
        data class OtherChat(val title: String) : SourceSeen
        /** Чат источника недоступен. */
        data object NoAccess : SourceSeen
        /** Сообщений источника уже нет. */
        data object Gone : SourceSeen
    }

    fun sourceSeen(
        src: ForgetMemory.Source,
        chatId: String,
        trashed: List<ForgetMemory.TrashedMessage>,
        live: List<ForgetMemory.TrashedMessage>,
        titleOf: (String) -> String?,
        memories: Map<String, ForgetMemory.TrashedMemory>,
    ): SourceSeen = when (src) {
        is ForgetMemory.Source.Lines -> when {
            // A source in another chat shows that chat's title when titleOf returns one, and
            // NoAccess when it returns null.
            src.sessionId != chatId -> titleOf(src.sessionId)?.let { SourceSeen.OtherChat(it) }
                ?: SourceSeen.NoAccess
            else -> {
                // Both ends of the range are inclusive. For example, from 3 to 5 matches seq 3, 4
                // and 5.
                val inT = trashed.filter { it.seq in src.from..src.to }
                val inC = live.filter { it.seq in src.from..src.to }
                when {
                    // The trash is checked first, so if any source message is in the trash,
                    // matching live messages are ignored.
                    inT.isNotEmpty() -> SourceSeen.Here(inT, inTrash = true)
                    inC.isNotEmpty() -> SourceSeen.Here(inC, inTrash = false)
                    else -> SourceSeen.Gone
                }
            }
        }
        is ForgetMemory.Source.Memory -> {
            val ref = src.ref
            // Ссылка совпадает с id целиком или оканчивается его частью после '/' и ':'
            val m = memories.values.firstOrNull { ref == it.id || ref.endsWith(it.id.substringAfter('/').substringAfter(':')) }
            // For an id such as "x/y:z", the suffix tested is "z". An id with no '/' or ':' is
            // tested whole. When nothing matches, the name is null.
            SourceSeen.Memory(m?.let { trashedName(it) })
        }
    }

    /** Сообщения ленты с номером в том виде, в каком их показывает корзина. */
    fun trashedMessages(items: List<ChatItem>, assistant: String): List<ForgetMemory.TrashedMessage> =
        items.mapNotNull { item ->
            val seq = (item as? ChatItem.User)?.seq ?: (item as? ChatItem.AgentText)?.seq
                ?: return@mapNotNull null
            // Every item with a seq is a User or AgentText item, and shownOf always returns a
            // value for those. Unlike shownAfter, User items with a non-null state are kept here.
            val s = shownOf(item, assistant) ?: return@mapNotNull null
            ForgetMemory.TrashedMessage(item.key, seq, s.author, s.at, s.text)
        }

    /**
     * An explicit seq takes priority over the row's number, and an explicit localId over the row's
     * first value. For example, seq = null with row ("L1", 42) gives a ref with localId "L1" and
     * seq 42. With no seq from either source, the result is null.
     */
    private fun messageRefFor(rowOf: (String) -> Pair<String, Long>?, id: String, localId: String?, seq: Long?): HappierClient.MessageRef? {
        val row = rowOf(id)
        val s = seq ?: row?.second ?: return null
        return HappierClient.MessageRef(id, localId ?: row?.first, s)
    }

}
