package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

/** What the Files tab can do to a file. */
internal class NoteFileActions(
    val move: (PlanItem) -> Unit,
    val rename: (PlanItem) -> Unit,
    val remove: (PlanItem) -> Unit,
)
