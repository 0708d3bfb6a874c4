package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement

/**
 * Pure helpers for the agent "question" UI, platform-free.
 */
object QuestionSummary {
    /** Is this tool name the agent question tool? Case-insensitive. */
    fun isTool(name: String): Boolean = name.trim().lowercase() in setOf("askuserquestion", "ask_user_question")

    /**
     * (label, hint) pair from the tool input. Accepts both shapes:
     *  - `{ questions: [{ question, header? }] }`
     *  - `{ codexAsyncQuestionV1: { v: 1, questions: [{ title }] } }`, used only when the first yields nothing.
     * Falls back to a placeholder hint when no question text is found.
     */
    fun describe(input: JsonElement?): Pair<String, String> {
        // The header stands in when the question text is absent.
        val fromClaude = input.get("questions").arr()
            .mapNotNull { q -> text(q.get("question")) ?: text(q.get("header")) }
        // The second shape counts only when its v is exactly 1.
        val marker = input.get("codexAsyncQuestionV1").let { m -> if (m.get("v").long() == 1L) m else null }
        val questions = if (fromClaude.isNotEmpty()) fromClaude else
            marker.get("questions").arr().mapNotNull { q -> text(q.get("title")) }
        val first = questions.firstOrNull() ?: return "Вопрос" to "Откройте чат, чтобы ответить"
        // Long text is cut to 220 characters plus an ellipsis.
        val label = if (first.length > 220) first.take(220) + "…" else first
        // Extra questions are counted, not shown: three questions append " · ещё 2".
        return "Вопрос" to (label + if (questions.size > 1) " · ещё ${questions.size - 1}" else "")
    }

    /** Collapse internal whitespace to ONE space; null/blank-safe. */
    private val whitespace = Regex("\\s+")

    /**
     * Blank text becomes null, so that question is skipped.
     */
    private fun text(value: JsonElement?): String? = value.str()?.trim()?.replace(whitespace, " ")?.takeIf { it.isNotEmpty() }
}
