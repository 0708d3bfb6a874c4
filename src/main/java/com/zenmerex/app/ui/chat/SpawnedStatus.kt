package com.zenmerex.app.ui.chat

/**
 * The live chip's view of one side session: what to read beside its name.
 */
data class SpawnedStatus(
    /** The short line under the name. */
    val text: String,
    /** It is still going. */
    val running: Boolean,
    /** It needs attention. */
    val attention: Boolean,
    /** The last turn did not finish cleanly. */
    val failed: Boolean,
)
