package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference
import java.io.File

/**
 * The WebView2 loader library, extracted to disk and loaded through JNA.
 */
internal interface WebView2Loader : Library {

    // Microsoft's published names, kept exactly.
    @Suppress("FunctionName")
    fun CreateCoreWebView2EnvironmentWithOptions(
        browserExecutableFolder: WString?,
        userDataFolder: WString?,
        options: Pointer?,
        handler: Pointer,
    ): Int

    // Microsoft's published name, kept exactly.
    @Suppress("FunctionName")
    fun GetAvailableCoreWebView2BrowserVersionString(
        browserExecutableFolder: WString?,
        versionInfo: PointerByReference,
    ): Int

    companion object {
        /** null when the loader library cannot be extracted or loaded. */
        val instance: WebView2Loader? by lazy {
            // Catches both a missing resource and a failed native load, so callers only ever see
            // null.
            runCatching {
                val dll = WebView2Files.copyOut(
                    resource = "/webview2/WebView2Loader.dll",
                    dir = File(DesktopPaths.cacheDir, "webview2"),
                    name = "WebView2Loader",
                )
                // Loaded by the full path of the extracted file, not by a search for the library
                // name.
                Native.load(dll.path, WebView2Loader::class.java)
            }.onFailure { AppLog.w("WebView2", "loader: $it") }.getOrNull()
        }
    }
}
