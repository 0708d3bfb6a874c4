package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

/** Цель редактора: существующая автоматизация (edit) либо новая с предзаполнением. */
data class EditTarget(
    val existing: HappierClient.Automation?,
    val prefill: AutomationPrefill,
    val form: ScheduleForm?,
)
