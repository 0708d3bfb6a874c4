/*
 * Disposable effect result that clears the floating hotkey editing flag in DesktopPrefs on
 * dispose.
 */
package com.zenmerex.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class HotkeyEditingReset(private val prefs: DesktopPrefs) : DisposableEffectResult {
    override fun dispose() {
        prefs.floatingHotkeyEditing = false
    }
}
