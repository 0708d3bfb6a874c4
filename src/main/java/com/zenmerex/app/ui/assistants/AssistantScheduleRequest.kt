package com.zenmerex.app.ui.assistants

import kotlinx.coroutines.flow.MutableStateFlow

/** Pending request to show the schedule of a session, by session id; null when none. */
object AssistantScheduleRequest {
    /**
     * One slot: a newer id overwrites; setting an equal id emits nothing.
     */
    val session = MutableStateFlow<String?>(null)
}
