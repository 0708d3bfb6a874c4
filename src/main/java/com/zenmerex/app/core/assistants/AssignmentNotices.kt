/*
 * Parses the assignment notice out of message meta into items and renders them as one Russian
 * summary line for the main chat. parse keeps only well-formed items. line picks its wording from
 * item kinds, session count and owner-only flags. ownersChat gives the one session whose items all
 * need the owner's decision.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement

/**
 * Notice lines shown in the agent (main) chat for assignment runs that wait
 * on attention requests or were resumed after a pause. Parses the structured
 * notice payload from message meta and formats a single summary line.
 */
object AssignmentNotices {
    const val META = "homeagentAssignmentNoticeV1"

    data class Item(
        val sessionId: String,
        val title: String?,
        val requestId: String,
        /** "question" | "plan" | "permission" | "resumed" | "wake_failed" */
        val kind: String,
        val ownerOnly: Boolean,
    )

    fun parse(meta: JsonElement?): List<Item>? {
        val notice = meta["homeagentAssignmentNoticeV1"] ?: return null
        /**
         * Items missing sessionId or requestId are dropped. A missing kind becomes "question", a
         * blank title becomes null, and ownerOnly is true only when the payload holds true.
         */
        val items = (notice["items"].getArr() ?: emptyList()).mapNotNull { el ->
            Item(
                sessionId = el["sessionId"].getStr() ?: return@mapNotNull null,
                title = el["title"].getStr()?.takeIf { it.isNotBlank() },
                requestId = el["requestId"].getStr() ?: return@mapNotNull null,
                kind = el["kind"].getStr() ?: "question",
                ownerOnly = el["ownerOnly"].getBool() == true,
            )
        }
        /**
         * An empty list becomes null, so callers never get an empty list from parse.
         */
        return items.takeIf { it.isNotEmpty() }
    }

    /**
     * Any other kind, including "resumed", is worded as "вопрос".
     */
    private fun what(kind: String): String = when (kind) {
        "plan" -> "план"
        "permission" -> "разрешение"
        else -> "вопрос"
    }

    /**
     * Returns the single chat of the notice when every item in it is
     * owner-only; otherwise null.
     */
    fun ownersChat(items: List<Item>): String? {
        // For example, two items in session "a" give "a", while items in "a" and "b", or no items
        // at all, give null.
        val only = items.map { it.sessionId }.distinct().singleOrNull() ?: return null
        return only.takeIf { items.all { it.ownerOnly } }
    }

    private fun joinTitles(list: List<Item>): String =
        list.joinToString(", ") { "«${it.title ?: "без названия"}»" }

    fun line(items: List<Item>): String {
        val resumed = items.filter { it.kind == "resumed" || it.kind == "wake_failed" }
        // The resume wording applies only when every item is resumed or wake_failed. With a mix,
        // the code goes on to the waiting text, where resumed items count as "вопрос".
        if (resumed.isNotEmpty() && resumed.size == items.size) {
            val failed = resumed.filter { it.kind == "wake_failed" }
            // If any wake failed, only the failed titles are listed and resumed ones are left out.
            return if (failed.isEmpty()) {
                if (resumed.size == 1) {
                    "Поручение ${joinTitles(resumed)} продолжило работу после паузы"
                } else {
                    "Поручения продолжили работу после паузы: ${joinTitles(resumed)}"
                }
            } else {
                "После паузы не проснулось: ${joinTitles(failed)}"
            }
        }
        val bySession = items.groupBy { it.sessionId }
        val allOwner = items.all { it.ownerOnly }
        return if (bySession.size == 1) {
            val title = items.first().title ?: "без названия"
            // Kinds are worded and then deduplicated, so question, plan, question becomes "вопрос,
            // план".
            val kinds = items.map { what(it.kind) }.distinct().joinToString(", ")
            "Поручение «$title»: $kinds ждёт ответа" +
                if (allOwner) " — решаете вы: кнопки — в чате поручения" else ""
        } else {
            "Поручения ждут ответа: " +
                bySession.values.joinToString(", ") { "«${it.first().title ?: "без названия"}»" } +
                if (allOwner) " — решаете вы: кнопки — в чатах поручений" else ""
        }
    }
}
