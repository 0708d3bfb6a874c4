package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Цель редактора: существующая автоматизация (edit) либо новая с предзаполнением. */
data class EditTarget(
    val existing: HappierClient.Automation?,
    val prefill: AutomationPrefill,
    val form: ScheduleForm?,
) {
    /** Edit [existing] as it is. */
    constructor(existing: HappierClient.Automation) : this(existing, AutomationPrefill(), null)

    /** A new automation bound to [session]: its chat, computer, folder and agent. */
    constructor(session: SessionInfo) : this(
        null,
        AutomationPrefill("", "", session.id, session.machineId, session.path, session.agent),
        null,
    )
}
