package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

/** What the naming prompt is naming: a new folder, a renamed folder or a file. */
private sealed interface Naming {
    /**
     * Null moving means the new folder comes with no item.
     */
    class NewFolder(val moving: PlanItem?) : Naming
    class Rename(val folder: PlanItem) : Naming
    class File(val file: PlanItem) : Naming
}
