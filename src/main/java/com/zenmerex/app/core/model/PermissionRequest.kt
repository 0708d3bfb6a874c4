package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

/** Permission request raised by a tool. */
data class PermissionRequest(
    val id: String,
    /** Tool that is blocking, e.g. `ExitPlanMode`. */
    val tool: String,
    /** Tool arguments. */
    val arguments: JsonObject?,
    /** Creation time. */
    val createdAt: Long,
    ) {
    /** True when [tool] is one of the question tools. */
    val isQuestion: Boolean get() = tool in QUESTION_TOOLS

    companion object {
        /** Answer shown for a request the agent stopped waiting on. */
    const val ABANDONED = "Агент остановился, не дождавшись ответа — откройте чат, чтобы продолжить"

    /**
     * Matching is exact and case-sensitive, so each tool is listed in both spellings. Plan-exit
     * requests count as questions.
     */
    private val QUESTION_TOOLS = setOf("AskUserQuestion", "ask_user_question", "ExitPlanMode", "exit_plan_mode")
    }
}
