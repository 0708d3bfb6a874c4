package com.zenmerex.app.ui.update

import com.zenmerex.app.core.update.UpdateChannel

/**
 * Every state carries its [entry], so a failure or permission wait still knows which update it
 * concerns.
 */
sealed interface UpdateState {
    val entry: UpdateChannel.Entry

    /** An update is offered for [entry]. */
    data class Offer(override val entry: UpdateChannel.Entry) : UpdateState

    /** [percent] is null while the progress is unknown. */
    data class Downloading(override val entry: UpdateChannel.Entry, val percent: Int?) : UpdateState

    /** Waiting for the install permission. */
    data class NeedsPermission(override val entry: UpdateChannel.Entry) : UpdateState

    /** The update is being installed. */
    data class Installing(override val entry: UpdateChannel.Entry) : UpdateState

    /** The update failed with [message]. */
    data class Failed(override val entry: UpdateChannel.Entry, val message: String) : UpdateState
}
