/*
 * Flashes an inactive window's taskbar button on Windows through FlashWindowEx, and only logs a
 * failure.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.awt.Window

/** Мигание кнопки окна на панели задач (FlashWindowEx).
 *  Офф-Windows — no-op; окно активно — тоже. */
internal object TaskbarFlash {
    fun flash(window: Window) {
        if (!PlatformInfo.isWindows || window.isActive) return
        runCatching {
            // Without a native peer there is no HWND, so the call returns quietly.
            val hwnd = WinDef.HWND(Native.getComponentPointer(window) ?: return)
            val info = WinUser.FLASHWINFO().apply {
                // cbSize must hold the structure's own size.
                cbSize = size()
                this.hWnd = hwnd
                dwFlags = 14 // FLASHW_TRAY | FLASHW_TIMERNOFG: мигает до возврата фокуса
                // A zero count and timeout mean focus, not a count, ends the flashing, at the
                // default blink rate.
                uCount = 0
                dwTimeout = 0
            }
            User32.INSTANCE.FlashWindowEx(info)
        }.onFailure { AppLog.w("Taskbar", "flash failed", it) }
    }
}
