package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.Timer

/**
 * Logs a window's life: its creation, state changes and being shown or hidden, each
 * with where the window is and what its surface reports.
 */
object WindowJournal {

    /** Once, when the window is created. */
    fun install(window: Window, name: String) {
        AppLog.i("Window", "$name: created ${describe(window)}")

        if (window is Frame) {
            window.addWindowStateListener { e ->
                AppLog.i("Window", "$name: state ${state(e.oldState)} → ${state(e.newState)}")
                // After a restore, look again a second later to see whether it stuck.
                if (e.oldState and Frame.ICONIFIED != 0 && e.newState and Frame.ICONIFIED == 0) {
                    // Fires once, on the event dispatch thread, a second after the restore.
                    Timer(1000) {
                        AppLog.i("Window", "$name: a second after the restore ${describe(window)}")
                    }.apply { isRepeats = false }.start()
                }
            }
        }
        window.addComponentListener(object : ComponentAdapter() {
            override fun componentShown(e: ComponentEvent) {
                AppLog.i("Window", "$name: shown ${describe(window)}")
            }
            override fun componentHidden(e: ComponentEvent) {
                AppLog.i("Window", "$name: hidden")
            }
        })
    }

    /** One log line per frame command. */
    fun command(name: String, what: String) {
        AppLog.i("Window", "$name: $what")
    }

    /**
     * The `WM_SYSCOMMAND` that arrived, decoded. The low four bits are used by the
     * system, so they are masked off first.
     */
    fun sysCommand(wParam: Long): String? = when ((wParam and 0xFFF0L).toInt()) {
        // Only these four commands are named and any other gives null; for example 0xF032 masks to
        // 0xF030 and reads as maximise.
        0xF020 -> "minimise"
        0xF030 -> "maximise"
        0xF120 -> "restore"
        0xF060 -> "close"
        else -> null
    }

    fun state(s: Int): String = buildList {
        if (s and Frame.ICONIFIED != 0) add("minimised")
        // Both the horizontal and vertical bits must be set, so a window maximised one way alone
        // reads as normal.
        if (s and Frame.MAXIMIZED_BOTH == Frame.MAXIMIZED_BOTH) add("maximised")
        if (isEmpty()) add("normal")
    }.joinToString("+")

    /**
     * Where the window is and whether that place exists on any screen — a window that
     * has been moved off the desktop looks "closed" while being alive.
     */
    fun describe(window: Window): String = runCatching {
        // Any failure while gathering these yields the exception's class name in brackets, so a
        // log line never throws.
        val b = window.bounds
        // Headless has no screens to ask, so the check is skipped and the window is reported
        // OFF-SCREEN.
        val onScreen = !GraphicsEnvironment.isHeadless() && GraphicsEnvironment
            .getLocalGraphicsEnvironment()
            .screenDevices.any { it.defaultConfiguration.bounds.intersects(b) }
        val frame = (window as? Frame)?.let { " ${state(it.extendedState)}" } ?: ""
        // Each layer's size and, where it reports one, its render API.
        val layers = WindowRestore.layers(window).joinToString(",") { l ->
            val api = runCatching { l.javaClass.getMethod("getRenderApi").invoke(l)?.toString() }
                .getOrNull() ?: "?"
            "${l.width}x${l.height}/$api"
        }
        "[${b.width}x${b.height} at ${b.x},${b.y}${if (onScreen) "" else " OFF-SCREEN"}$frame " +
            "visible=${window.isVisible} showing=${window.isShowing} active=${window.isActive} " +
            "cloaked=${cloaked(window)} layers=$layers]"
    }.getOrElse { "[${it.javaClass.simpleName}]" }

    /**
     * `DWMWA_CLOAKED` as DWM reports it: "-" off Windows or before the window is
     * displayable, "?" when it can't be read.
     */
    private fun cloaked(window: Window): String {
        // The native handle exists only once the window is displayable, so earlier calls report a
        // dash.
        if (!PlatformInfo.isWindows || !window.isDisplayable) return "-"
        val d = dwm ?: return "?"
        return runCatching {
            val cloaked = IntByReference()
            // DWMWA_CLOAKED is a 4-byte value; an HRESULT of zero is success, and a nonzero value
            // means the window is cloaked.
            val hr = d.DwmGetWindowAttribute(
                WinDef.HWND(Native.getComponentPointer(window)),
                14 /* DWMWA_CLOAKED */,
                cloaked,
                4,
            )
            if (hr == 0) cloaked.value.toString() else "?"
        }.getOrDefault("?")
    }

    private interface Dwm : StdCallLibrary {
        fun DwmGetWindowAttribute(
            hwnd: WinDef.HWND,
            attribute: Int,
            value: IntByReference,
            size: Int,
        ): Int
    }

    /** Lazy: the library is not there on Linux and must cost nothing when it is not asked. */
    private val dwm: Dwm? by lazy {
        // A failed load is cached as null, so later calls return a question mark without retrying.
        runCatching { Native.load("dwmapi", Dwm::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
    }
}
