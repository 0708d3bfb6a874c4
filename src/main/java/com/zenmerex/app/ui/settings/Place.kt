package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.term.TerminalLaunch

// Где стоит настроечный слой.
internal data class Place(
    val page: Page?,
    // Рабочая вкладка под оглавлением.
    val extra: Int?,
    // Глубокий контур под разделом «Оформление» (см. AppearanceSub).
    val appearance: AppearanceSub?,
    // раздел «Устройство» (см. MachineScreen)
    val machine: String?,
    val terminal: TerminalLaunch? = null,
    val sub: String? = null,
) {
    // Глубина выведена из того, что открыто, а не хранится отдельно.
    val depth: Int get() = when {
        // The first non-null field wins, so an open terminal or sub-page gives depth 3 whatever
        // else is set.
        terminal != null -> 3
        sub != null -> 3
        appearance != null -> 1 + appearance.level
        machine != null -> 2
        // An unlisted page sits one level deeper than a listed one.
        page != null -> if (page.listed) 1 else 2
        extra != null -> 1
        else -> 0
    }
}
