package com.zenmerex.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.contracts.MediaLease
import java.io.File

/** Состояние одной страницы просмотра; `file` равен `null`, пока локального файла нет. */
class ViewerPage(initial: File?) {
    var lease: MediaLease? = null
    /**
     * Kept in Compose state, so composables reading file, progress and error recompose when they
     * change.
     */
    var file by mutableStateOf(initial)
    var progress by mutableFloatStateOf(0f)
    var error by mutableStateOf<String?>(null)

    /** Счётчик попыток загрузки и номер попытки, признанной недействительной. */
    var attempt by mutableIntStateOf(0); var invalidatedAttempt: Int = 0

    var reload by mutableIntStateOf(0)

    var missing by mutableStateOf(false)
    /**
     * Null until a toggle action is assigned.
     */
    var toggle: (() -> Unit)? = null

    /** What a page supports, reported up so the sheet can show/hide its toolbar modes. */
    var hasPdf: Boolean by mutableStateOf(false); internal set
    var pdfZoom: Float by mutableStateOf(0f); internal set
    internal var pdfSetZoom: ((Float) -> Unit)? = null
    var hasPlayback: Boolean by mutableStateOf(false); internal set
    fun togglePlayback() { toggle?.invoke() }

    /** Called when the open page enters / leaves the full-video ("fill") state. */
    var onFill: ((Boolean) -> Unit)? = null

    /**
     * The zoom setter is stored with the flags so the sheet's toolbar can drive the page's zoom.
     */
    internal fun setPdf(zoom: Float, supported: Boolean, set: (Float) -> Unit) {
        hasPdf = supported
        pdfZoom = zoom
        pdfSetZoom = set
    }

    /**
     * hasPlayback is only ever set true here and never reset in this class.
     */
    internal fun setToggle(block: () -> Unit) {
        hasPlayback = true
        toggle = block
    }
}
