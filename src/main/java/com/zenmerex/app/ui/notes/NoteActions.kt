package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

/**
 * The actions a note/folder row can take, bundled so they can be passed
 * around as one parameter.
 */
class NoteActions(
    val update: (id: String, transform: (PlanItem?) -> PlanItem) -> Unit,
    val removed: (PlanItem) -> Unit,
    val madeTask: (PlanItem, PlanItem) -> Unit,
    val move: (PlanItem) -> Unit = {},
    val openFolder: (String) -> Unit = {},
    val openNote: (String) -> Unit = {},
    val share: (PlanItem) -> Unit = {},
    val notice: (String) -> Unit = {},
)
