package com.zenmerex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.text.HtmlOffline
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.desktop.DesktopPaths
import java.awt.Desktop
import java.io.File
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
 * The .invalid top-level name is reserved and never resolves to a real site.
 */
private const val PAGE_HOST = "page.zenmerex.invalid"

// Each page is copied into its own directory (.../html-pages/<key>/index.html)
// and served from there under PAGE_HOST.
@Composable
fun rememberHtmlPage(file: File, background: Color): WebSceneView? {
    if (!PlatformInfo.isWindows) return null
    // Static pages get a handler that ignores every message.
    val onMessageState = rememberUpdatedState<(String, JsonElement?) -> Unit> { _, _ -> }
    // Keyed on size and modification time too, so a file rewritten in place reloads.
    val view =
        remember(file.path, file.length(), file.lastModified()) {
            // The folder name is the hex hash of path, length and modification time joined as
            // text, so one file version reuses a folder and a changed file gets a new one.
            DesktopWebSceneView(
                url = "https://$PAGE_HOST/index.html",
                background = background,
                onMessage = onMessageState,
                resources = {
                    val dir =
                        File(
                            DesktopPaths.cacheDir,
                            "html-pages/" +
                                Integer.toHexString(
                                    (file.path + file.length() + file.lastModified()).hashCode(),
                                ),
                        )
                    dir.mkdirs()
                    // The page is sealed again each time the folder is built.
                    val page = File(dir, "index.html")
                    page.writeText(HtmlOffline.sealed(file.readText()))
                    // The whole folder is served through the page host.
                    dir
                },
            )
        }
    // Static pages have no cursor callback.
    LaunchedEffect(view) { view.watch(null) }
    return view
}

// Opens the file in the system browser via java.awt.Desktop; false if that fails.
@Composable
fun rememberOpenInBrowser(): (File) -> Boolean = { file ->
    runCatching { Desktop.getDesktop().browse(file.toURI()) }
        .onFailure { AppLog.w("HtmlPage", "no browser: ${it.message}") }
        .isSuccess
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
