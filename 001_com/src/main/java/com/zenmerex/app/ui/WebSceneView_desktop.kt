package com.zenmerex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import com.zenmerex.app.platform.PlatformInfo
import kotlinx.serialization.json.JsonElement

private const val PICTURE_WAIT_MS = 400L

@Composable
fun rememberWebScene(
    url: String,
    background: Color,
    onMessage: (method: String, payload: JsonElement?) -> Unit,
    cursor: ((Int, Int) -> String)?,
): WebSceneView? {
    // On desktop a scene is only available on Windows; one view is kept per URL.
    if (!PlatformInfo.isWindows) return null
    // The view lives as long as its URL, so it reads the latest onMessage through this state.
    val listener = rememberUpdatedState(onMessage)
    // Keyed only on url; a later background change does not reach an existing view.
    val view = remember(url) { DesktopWebSceneView(url, background, listener) }
    // The watch restarts only with a new view; a new cursor lambda alone does not restart it.
    LaunchedEffect(view) { view.watch(cursor) }
    return view
}

/**
 * While [on], places the content one of its own heights lower, out of its own bounds;
 * otherwise places it where it is.
 */
fun Modifier.outOfTheWay(on: Boolean): Modifier =
    this.layout { measurable, constraints ->
        val p = measurable.measure(constraints)
        // The size is kept, so surrounding layout does not shift.
        layout(p.width, p.height) { p.place(0, if (on) p.height else 0) }
    }
