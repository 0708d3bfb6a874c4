package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.chat.ChatWallpaper
import com.zenmerex.app.ui.glassSource
import com.zenmerex.app.ui.theme.ChatLook
import com.zenmerex.app.ui.theme.TokenKey
import com.zenmerex.app.ui.theme.Wallpaper

private fun readOwnColor(ownColor: MutableState<Boolean>): Boolean =
    ownColor.value

private fun writeOwnColor(ownColor: MutableState<Boolean>, value: Boolean) {
    ownColor.value = value
}

/** Clears the shown error and stores [n] as the background for the [dark] or light theme. */
private fun saveBackgroundPage(
    prefs: AppPrefs,
    error: MutableState<String>,
    dark: Boolean,
    n: Wallpaper,
) {
    setBackgroundError(error, null)
    // The new choice is derived from the current choice c, with dark selecting which theme's
    // background changes.
    prefs.editChoice { c -> backgroundChoiceFor(dark, n, c) }
}

private fun readPick(pick: MutableState<TokenKey>): TokenKey =
    pick.value

private fun writePick(pick: MutableState<TokenKey>, key: TokenKey) {
    pick.value = key
}

private fun saveMessagesOut(
    prefs: AppPrefs,
    dark: Boolean,
    list: List<Long>,
) {
    prefs.editChoice { c -> messagesChoiceFor(dark, list, c) }
}

private fun chatExampleViewport(
    viewport: MutableState<Rect>,
    coordinates: LayoutCoordinates,
) {
    // Stored in window coordinates and clipped to the visible area, so the rectangle does not
    // depend on how deeply the example is nested.
    viewport.value = coordinates.boundsInWindow()
}

private fun chatExampleSemantics(semantics: SemanticsPropertyReceiver) {
    // Gives the preview a spoken label for accessibility services.
    semantics.contentDescription = "Пример чата"
}

@Composable
private fun chatExampleWallpaper(look: ChatLook, box: BoxScope) {
    ChatWallpaper(
        look.wallpaper,
        glassSource(with(box) { Modifier.matchParentSize() }, 0f),
    )
}
