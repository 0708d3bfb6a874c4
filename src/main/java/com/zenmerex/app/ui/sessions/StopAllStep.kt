package com.zenmerex.app.ui.sessions

/** Шаги остановки всего: спросить, выполнить, показать итог. */
sealed interface StopAllStep {
    data object Ask : StopAllStep
    data object Going : StopAllStep
    /**
     * Done is the only step carrying data: the result text.
     */
    data class Done(val words: String) : StopAllStep
}
