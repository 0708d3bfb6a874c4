package com.zenmerex.app.core.model

/**
 * One quota meter. `id` identifies the quota window; `label` is the server-provided name and the
 * fallback title when the window is not known.
 */
data class QuotaMeter(
    val id: String,
    val label: String,
    val usedPct: Double?,
    val resetAt: Long?,
    val status: String?,
    val model: String? = null,
    /** The window's share of usage and of the allowance, when reported. */
    val share: Share? = null,
) {
    /**
     * Russian friendly name for known windows. When a `model` is present it is always kept,
     * prefixed by the window kind if one is known.
     */
    val title: String get() {
        // Ids are matched case-insensitively; the label is passed on unchanged.
        val lid = id.lowercase()
        // Per-model window: "<kind> · <model>", or just the model name.
        model?.let { return listOfNotNull(windowKind(lid, label), it).joinToString(" · ") }
        // Exact known ids take priority over the generic lookups below.
        when (lid) {
            "seven_day_oauth_apps" -> return "Неделя · приложения"
            "seven_day", "secondary", "weekly", "week" -> return "Неделя"
            "five_hour", "primary", "5h", "session" -> return "5 часов"
        }
        // A null from one lookup falls through to the next, and the server label is the final
        // fallback, so a title is always produced.
        return windowTitle(lid)
            ?: codexWindow(lid, label)
            ?: label
    }

    data class Share(val of: String, val usedPct: Double?, val allowancePct: Double?)
}
