/*
 * Declares the data passed through the forget flow: what was selected, which memory records each
 * sheet step offers, totals, and trash entries with their memories and messages. It also declares
 * the possible outcomes of getting a whole deletion back and where a memory came from.
 * Trashed.countKnown is true exactly when inTrash is not null. The only behaviour is two wording
 * helpers. kindWord defers to Receipts. memoryWord gives null for a null or blank name and puts
 * any other name in «» after a fixed word. No state is kept.
 */
package com.zenmerex.app.core.memory

import com.zenmerex.app.core.model.Receipts

/**
 * Forgetting part of a chat together with what the assistant's memory wrote from it: what is
 * chosen, the lists of memories offered, and the trash that keeps both for 30 days.
 */
object ForgetMemory {

    /** What goes to the trash: the message seqs, or everything after [after] (seen up to [upTo]). */
    data class Selected(
        val sessionId: String,
        val seqs: List<Long>,
        val after: Long?,
        val upTo: Long?,
        val batch: String?,
    )

    /** The steps of the forget sheet: memories written from the messages, related ones, the messages. */
    enum class Step { Direct, Related, Messages }

    /** One memory offered for forgetting; [alone] false when it was written not only from these messages. */
    data class Record(
        val id: String,
        val kind: String?,
        val where: String?,
        val at: Long?,
        val memory: String?,
        val alone: Boolean?,
    )

    /** How much goes to the trash. */
    data class Totals(val messages: Int, val memories: Int, val direct: Int, val related: Int)

    /** A memory kept in the trash, with its whole text when the computer kept it ([whole]). */
    data class TrashedMemory(
        val id: String,
        val kind: String?,
        val where: String?,
        val at: Long?,
        val memory: String?,
        val whole: Boolean,
        val title: String,
        val text: String,
    )

    /** A message of a trashed batch, as the trash shows it. */
    data class TrashedMessage(val key: String, val seq: Long, val author: String, val at: Long, val text: String)

    /**
     * One deletion in the trash: [messages] went with it and [inTrash] memories (null when the count
     * is not known). [back] is when its messages came back while memories stayed; [ended] is when the
     * messages were deleted for good while memories stayed; [left] says only memories are left.
     */
    data class Trashed(
        val batch: String,
        val at: Long,
        val until: Long,
        val messages: Int,
        val inTrash: Int?,
        val back: Long? = null,
        val ended: Long? = null,
        val left: Boolean = false,
        val moved: List<TrashedMemory>? = null,
    ) {
        /** Whether it is known how many memories a purge would delete. */
        val countKnown: Boolean get() = inTrash != null
    }

    /** What the assistant's computer told about the trash. */
    enum class ComputerSaid { Records, Reading, Nothing, Counts }

    /** How returning a whole deletion went. */
    sealed interface WholeBack {
        data object Whole : WholeBack
        /**
         * Carries the reason as text.
         */
        data class Refused(val why: String) : WholeBack
        /**
         * left is a count and until a time.
         */
        data class Partial(val left: Int, val until: Long) : WholeBack
        data object Pending : WholeBack
        data object NoComputer : WholeBack
        data object Emptied : WholeBack
    }

    /** Where a memory came from: a range of messages in a chat, or another memory. */
    sealed interface Source {
        /**
         * A message range of one session, bounded by from and to.
         */
        data class Lines(val sessionId: String, val from: Long, val to: Long) : Source
        /**
         * Points at another memory by its ref.
         */
        data class Memory(val ref: String) : Source
    }

    /** The kind of a memory record in words. */
    fun kindWord(kind: String?): String = Receipts.kindWord(kind)

    /** Which memory holds the record; null for the assistant's own. */
    fun memoryWord(memory: String?): String? = memory?.takeIf { it.isNotBlank() }?.let { "память «$it»" }
}
