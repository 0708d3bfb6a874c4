/*
 * Requests focus via the given FocusRequester, which must already be attached to a focusable.
 */
package com.zenmerex.desktop

import androidx.compose.ui.focus.FocusRequester

internal fun focusHotkeyField(focus: FocusRequester) {
    focus.requestFocus()
}
