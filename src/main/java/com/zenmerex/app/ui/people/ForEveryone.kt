package com.zenmerex.app.ui.people

/** Whether a kept row is one message to the room or not. [No] carries the reason in [No.why]. */
sealed interface ForEveryone {
    data object Yes : ForEveryone

    /**
     * A data class, so two No values with equal why compare equal.
     */
    data class No(val why: String) : ForEveryone

    /** Not answered yet. */
    data object Asking : ForEveryone
}
