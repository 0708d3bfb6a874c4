package com.zenmerex.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/**
 * Colours the Windows title bar of a window through the DWM API.
 */
internal object WindowCaption {

    private const val USE_IMMERSIVE_DARK_MODE_OLD = 19
    private const val USE_IMMERSIVE_DARK_MODE = 20
    private const val CAPTION_COLOR = 35
    private const val TEXT_COLOR = 36

    private val dwm: Dwm? by lazy {
        // Off Windows there is no DWM, so apply does nothing.
        if (!PlatformInfo.isWindows) return@lazy null
        runCatching { Native.load("dwmapi", Dwm::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
    }

    /** A Windows COLORREF is 0x00BBGGRR, so red and blue of the ARGB value swap places. */
    private fun Color.colorRef(): Int {
        val argb = toArgb()
        // For example 0xFF112233 becomes 0x00332211. Alpha is dropped.
        return (argb and 0xFF) shl 16 or (argb and 0xFF00) or ((argb shr 16) and 0xFF)
    }

    fun apply(window: Window, caption: Color, text: Color) {
        val api = dwm ?: return
        runCatching {
            // A window without a native handle returns from apply with nothing set.
            val hwnd = WinDef.HWND(Native.getComponentPointer(window) ?: return)

            // A caption with luminance below 0.5 gets the dark title bar.
            val dark = IntByReference(if (caption.luminance() < 0.5f) 1 else 0)
            // The size is the 4 bytes of an Int. Attribute 19 is tried only when 20 is rejected.
            if (api.DwmSetWindowAttribute(hwnd, USE_IMMERSIVE_DARK_MODE, dark, 4) != 0)
                api.DwmSetWindowAttribute(hwnd, USE_IMMERSIVE_DARK_MODE_OLD, dark, 4)

            // Results of the colour calls are ignored, so a refusal is not logged.
            api.DwmSetWindowAttribute(hwnd, CAPTION_COLOR, IntByReference(caption.colorRef()), 4)
            api.DwmSetWindowAttribute(hwnd, TEXT_COLOR, IntByReference(text.colorRef()), 4)
        }.onFailure { AppLog.w("Caption", "title bar colour not applied", it) }
    }

    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(
            hwnd: WinDef.HWND,
            attribute: Int,
            value: IntByReference,
            size: Int,
        ): Int
    }
}

/**
 * Paints the window's native caption in the theme's background and text colours.
 * The colours need the native window, so this waits until the window is displayable.
 */
@Composable
fun CaptionInAppColors(window: Window?) {
    val caption = MaterialTheme.colorScheme.background
    val text = MaterialTheme.colorScheme.onBackground
    LaunchedEffect(window, caption, text) {
        val w = window ?: return@LaunchedEffect
        // Polls every 200 ms until the native peer exists; a change of window or colours cancels
        // this loop and starts a fresh one.
        while (!w.isDisplayable) delay(200)
        WindowCaption.apply(w, caption, text)
    }
}
