package com.zenmerex.app.core.people

import androidx.compose.runtime.internal.StabilityInferred
import com.zenmerex.app.core.model.ForwardedMessage

/** People-specific projections over generic [ForwardedMessage] quotes. */
@StabilityInferred(parameters = 1)
object PeopleForwards {
    /**
     * Display author for a forwarded quote. My own messages show as `myName`, falling back to `Вы`
     * when it is null or blank. Others show their original author.
     */
    fun authorOf(m: ForwardedMessage, myName: String?): String =
        if (m.mine) myName?.takeIf { it.isNotBlank() } ?: "Вы" else m.author
}
