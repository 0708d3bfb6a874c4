/*
 * Bundles one update control's display values into an immutable record, and its nested enums limit
 * the emphasis and the action to fixed choices.
 */
package com.zenmerex.app.ui.update

data class AppUpdateView(
    val state: String,
    val tone: Tone,
    val busy: Boolean,
    val action: String,
    val enabled: Boolean,
    val act: Act,
    ) {
        enum class Tone {
            Quiet,
            Accent,
            Danger, }

        enum class Act {
            Check,
            Press,
            Download,
            Note, }
    }
