/*
 * Bundles three callbacks: a string-keyed update through a transform, removal, and a two-item
 * make-task.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

class NoteActions(val update: (String, (PlanItem) -> PlanItem) -> Unit,
    val removed: (PlanItem) -> Unit, val madeTask: (PlanItem, PlanItem) -> Unit)
