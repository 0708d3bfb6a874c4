package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinUser
import javax.swing.Timer

/** Whether a person is at the computer, judged by the time since the last mouse or key input (Windows only). */
internal object PersonPresence {

    /** Idle time after which nobody counts as at the computer. */
    const val AWAY_MS = 60_000L

    /**
     * Looking once a second means a change of presence is noticed at most about a second late.
     */
    private const val LOOK_MS = 1_000

    @Volatile
    private var here = true // Counted as present until known otherwise.

    private var timer: Timer? = null

    /** Milliseconds since the last mouse or key input; `null` off Windows or when the call fails. */
    private fun idleMs(): Long? {
        if (!PlatformInfo.isWindows) return null
        return runCatching {
            val info = WinUser.LASTINPUTINFO()
            // This returns from idleMs itself: a failed call gives null, which counts as present.
            if (!User32.INSTANCE.GetLastInputInfo(info)) return null
            // Both counters are 32-bit; masking keeps the difference right when GetTickCount wraps (~49.7 days).
            (Kernel32.INSTANCE.GetTickCount() - info.dwTime).toLong() and 0xffffffffL
        }.getOrElse { null }
    }

    /** `idle` in milliseconds; `null` (unknown) counts as present. */
    internal fun hereBy(idle: Long?): Boolean = idle == null || idle < AWAY_MS

    /**Starts checking the idle time every second and hands the chat the presence.

    Idempotent; does nothing on systems other than Windows. */
    fun install() {
        if (timer != null || !PlatformInfo.isWindows) return
        // Set before the chat gets its view, so the first reading is not the default true.
        here = hereBy(idleMs())
        ForegroundChat.presence = { here }
        // A Swing timer fires on the event dispatch thread; here is volatile because the chat may
        // read it elsewhere.
        timer = Timer(LOOK_MS) {
            val now = hereBy(idleMs())
            // Only a change is logged and passed on, not every tick.
            if (now != here) {
                here = now
                AppLog.i("Presence", if (now) "the person is back"
                                              else "nobody at the computer for a minute: chats are not read here")
                // Let the chat re-evaluate what counts as seen.
                ForegroundChat.visibilityChanged()
            }
        }.apply { isRepeats = true }.also { it.start() }
    }
}
