package com.zenmerex.app.ui.common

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
    onMessage: (interest: String, payload: JsonElement) -> Unit,
    cursor: ((row: Int, col: Int) -> String?)?,
): WebSceneView? {
    // Null off Windows, so callers must cope without a web view.
    if (!PlatformInfo.isWindows) return null
    // The view is built once per url, and the updated state lets it call the latest onMessage
    // without being rebuilt.
    val onMessageState = rememberUpdatedState(onMessage)
    val view = remember(url) { DesktopWebSceneView(url, background, onMessageState) }

    // Watches the view for the lifetime of the composition, using the cursor callback.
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
    val onMessageState = rememberUpdatedState<(String, JsonElement) -> Unit> { _, _ -> }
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

// Keeps the measured footprint; when on, the content is placed one own height lower.
fun Modifier.outOfTheWay(on: Boolean): Modifier =
    this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // Reporting the full size keeps the surrounding layout still whether or not the content is
        // shifted.
        layout(placeable.width, placeable.height) {
            if (on) {
                placeable.place(0, placeable.height) // shifted down by its own height, still measured
            } else {
                placeable.place(0, 0)
            }
        }
    }
