package com.zenmerex.app.notify

/**
 * One piece of finished work: either a finished Agent Assignment or a whole
 * Work Plan. Keyed to [account]/[assistantKey]/[sessionId], so a notice can be
 * matched back to the exact conversation that owns it.
 */
data class WorkNotice(
    val account: String,
    val sessionId: String,
    val assistantKey: String,
    val rowId: String,
    val sourceKind: Kind,
    val sourceId: String,
    val outcome: String,
    val at: Long,
    val text: String,
    val sourceKey: String,
) {
    /**
     * Assignment stands for a finished Agent Assignment and Plan for a whole Work Plan, the two
     * kinds of finished work named above.
     */
    enum class Kind { Assignment, Plan }

    /** True only when the given account, assistant and session are exactly this notice's own. */
    fun belongsTo(account: String, assistantKey: String, sessionId: String): Boolean =
        this.account == account &&
            this.assistantKey == assistantKey &&
            this.sessionId == sessionId
}
