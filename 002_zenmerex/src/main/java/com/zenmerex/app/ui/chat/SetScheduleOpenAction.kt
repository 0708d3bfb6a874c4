package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

/** The Schedule-this affordance: marks the schedule dialog as open. */
private class SetScheduleOpenAction(private val scheduleOpenState: MutableState<Boolean>) :
    () -> Unit {
    /**
     * Always passes true, so this action only opens the dialog and never toggles it.
     */
    override fun invoke() = setScheduleOpen(scheduleOpenState, true)
}
