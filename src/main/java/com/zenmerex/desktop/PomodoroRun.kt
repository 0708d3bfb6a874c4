package com.zenmerex.desktop

import kotlinx.serialization.Serializable

/**
 * A running pomodoro phase: [WORK] or [BREAK], with its start and end times.
 * [task], [label], [chat] and [request] are optional.
 */
@Serializable
data class PomodoroRun(
    val phase: String,
    val startedAt: Long,
    val endsAt: Long,
    val work: Int,
    val rest: Int,
    val task: String? = null,
    val label: String? = null,
    val chat: String? = null,
    val request: String? = null,
) {
    /** True while the run is in its [WORK] phase. */
    val working: Boolean get() = phase == WORK

    companion object {
        /**
         * [phase] is a plain string, so [working] is true only when it equals this value exactly,
         * case included.
         */
        const val WORK = "work"
        const val BREAK = "break"
    }
}
