/*
 * Decides whether a floating assistant window can float and when it should step aside, mostly
 * through Win32 calls made with JNA. The extra native libraries load lazily and become null if
 * loading fails, and each native probe runs inside runCatching, so a failure reads as false
 * instead of throwing. keepAboveTaskbar walks the z-order above the window and reinserts it above
 * an overlapping taskbar. hidden() combines the shell notification state with a check of whether
 * another process's foreground window fills its monitor.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.pomodoro.Pomodoro
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.W32APIOptions
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window
import kotlin.jvm.JvmField

object FloatingAssistantWindows {
    /**
     * Windows is assumed capable; elsewhere it needs a non-headless display whose default screen
     * supports per-pixel translucency, and any exception from that query yields false.
     */
    val supported: Boolean by lazy {
        if (PlatformInfo.isWindows) {
            true
        } else {
            runCatching {
                !GraphicsEnvironment.isHeadless() &&
                    GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.isWindowTranslucencySupported(
                        GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT,
                    )
            }.getOrDefault(false)
        }
    }
    private interface Dwm : Library {
        fun DwmGetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: WinDef.RECT, size: Int): Int
    }

    private val dwm: Dwm? by lazy {
        runCatching { Native.load("dwmapi", Dwm::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
    }
    private interface Cursor : Library {
        fun GetCursorInfo(info: CursorInfo): Boolean
    }

    @Structure.FieldOrder("cbSize", "flags", "hCursor", "ptScreenPos")
    class CursorInfo : Structure() {
        /**
         * The structure's own byte size is stored here when it is constructed, before it is passed
         * to GetCursorInfo.
         */
        @JvmField var cbSize = size()
        @JvmField var flags = 0
        @JvmField var hCursor: Pointer? = null
        @JvmField var ptScreenPos = WinDef.POINT()
    }

    private val cursor: Cursor? by lazy {
        runCatching { Native.load("user32", Cursor::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull()
    }
    fun touchInput(): Boolean =
        PlatformInfo.isWindows && runCatching {
            val info = CursorInfo()
            // A library that failed to load leaves the call null, which does not equal true, so
            // the result is false.
            cursor?.GetCursorInfo(info) == true && info.flags and 0x2 != 0
        }.getOrDefault(false)

    fun primaryButtonDown(): Boolean =
        PlatformInfo.isWindows && runCatching {
            val user = User32.INSTANCE
            // Uses key code 0x02 when system metric 23 is nonzero and 0x01 otherwise, then tests
            // the 0x8000 bit of the async key state for that code.
            val button = if (user.GetSystemMetrics(23) != 0) 0x02 else 0x01
            user.GetAsyncKeyState(button).toInt() and 0x8000 != 0
        }.getOrDefault(false)

    fun taskbar(className: String): Boolean =
        className == "Shell_TrayWnd" || className == "Shell_SecondaryTrayWnd"

    fun keepAboveTaskbar(window: Window) {
        if (!PlatformInfo.isWindows || !window.isShowing) return
        runCatching {
            val user = User32.INSTANCE
            val pointer = Native.getComponentPointer(window) ?: return
            val hwnd = WinDef.HWND(pointer)
            val own = WinDef.RECT()
            if (!user.GetWindowRect(hwnd, own)) return
            val className = CharArray(64)
            var below = user.GetWindow(hwnd, WinDef.DWORD(WinUser.GW_HWNDPREV.toLong()))
            var checked = 0
            // Walks upward through the windows before this one in z-order, stopping after 64 steps
            // even if the chain continues.
            while (below != null && checked++ < 64) {
                user.GetClassName(below, className, className.size)
                val bounds = WinDef.RECT()
                if (
                    taskbar(Native.toString(className)) &&
                    user.IsWindowVisible(below) &&
                    user.GetWindowRect(below, bounds) &&
                    bounds.toRectangle().intersects(own.toRectangle())
                ) {
                    // The window is inserted after whatever precedes the taskbar, which puts it
                    // just above the taskbar; if nothing precedes the taskbar, a constant handle
                    // of -1 is used instead.
                    val above = user.GetWindow(below, WinDef.DWORD(WinUser.GW_HWNDPREV.toLong()))
                        ?: WinDef.HWND(Pointer.createConstant(-1))
                    user.SetWindowPos(
                        hwnd,
                        above,
                        0,
                        0,
                        0,
                        0,
                        WinUser.SWP_NOMOVE or WinUser.SWP_NOSIZE or WinUser.SWP_NOACTIVATE or WinUser.SWP_NOOWNERZORDER,
                    )
                    break
                }
                below = user.GetWindow(below, WinDef.DWORD(WinUser.GW_HWNDPREV.toLong()))
            }
        }
    }
    /**
     * Because && short-circuits, the native check only runs when the preference is on.
     */
    fun hidden(prefs: DesktopPrefs): Boolean = prefs.floatingHideFullscreen && hidden()

    /** How long a pomodoro break message, once clicked, keeps the assistant quiet. */
    const val QUIET_BREAK = Pomodoro.BREAK * 60_000L

    /** A local hint was waved away at [now]: the next one waits a whole interval. */
    fun suppressLocalCloud(prefs: DesktopPrefs, now: Long) {
        prefs.floatingLocalHintsQuietUntil = now + FloatingLocalHints.INTERVAL
    }

    /**
     * Returns true only when the shell state blocks or another process's window fills its monitor;
     * desktop and taskbar classes, overlays, captioned maximized windows and any failure all count
     * as not hidden.
     */
    fun hidden(): Boolean {
        if (!PlatformInfo.isWindows) return false
        return runCatching {
            val shell = CornerPopups.Windows.notificationState()
            if (blocked(shell, false)) return true
            val user = User32.INSTANCE
            val foreground = user.GetForegroundWindow() ?: return false
            val pid = IntByReference()
            user.GetWindowThreadProcessId(foreground, pid)
            if (pid.value.toLong() == ProcessHandle.current().pid()) return false
            val className = CharArray(256)
            user.GetClassName(foreground, className, className.size)
            val shellClass = setOf("Progman", "WorkerW", "Shell_TrayWnd", "Shell_SecondaryTrayWnd")
            if (Native.toString(className) in shellClass) return false
            val monitor = WinUser.MONITORINFO()
            if (!user.GetMonitorInfo(user.MonitorFromWindow(foreground, 0x2), monitor).booleanValue()) return false
            val style = user.GetWindowLong(foreground, WinUser.GWL_STYLE)
            if (overlay(user.GetWindowLong(foreground, WinUser.GWL_EXSTYLE))) return false
            // Maximized windows that still show a caption are not treated as fullscreen.
            if (style and 0x01000000 != 0 && style and 0x00C00000 == 0x00C00000) return false
            val rect = WinDef.RECT()
            // Uses the DWM attribute result when that call returns 0; otherwise, or when dwmapi
            // did not load, it falls back to the plain window rectangle.
            val frame = dwm?.DwmGetWindowAttribute(foreground, 9, rect, rect.size()) == 0 ||
                user.GetWindowRect(foreground, rect)
            if (!frame) return false
            coversMonitor(rect.toRectangle(), monitor.rcMonitor.toRectangle())
        }.getOrDefault(false)
    }

    /**
     * With fullscreen false, only the shell state decides: 1, 3 and 4 block, while null or any
     * other value does not.
     */
    fun blocked(shell: Int?, fullscreen: Boolean): Boolean =
        shell in setOf(1, 3, 4) || fullscreen

    // Layered, tool/no-activate/transparent windows without an app-window flag count as overlays.
    fun overlay(exStyle: Int): Boolean = exStyle and 0x00080000 != 0 &&
        exStyle and 0x080000A0 != 0 &&
        exStyle and 0x00040000 == 0

    /**
     * Each edge may fall short of the monitor by up to tolerance pixels. A 1918x1078 frame at
     * (1,1) counts on a 1920x1080 monitor at (0,0), because 1 <= 2 and 1919 >= 1918.
     */
    fun coversMonitor(frame: Rectangle, monitor: Rectangle, tolerance: Int = 2): Boolean =
        frame.x <= monitor.x + tolerance &&
            frame.y <= monitor.y + tolerance &&
            frame.x + frame.width >= monitor.x + monitor.width - tolerance &&
            frame.y + frame.height >= monitor.y + monitor.height - tolerance
}
