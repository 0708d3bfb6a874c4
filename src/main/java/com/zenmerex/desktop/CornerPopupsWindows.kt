/*
 * Native Windows calls for the corner popups: the user notification state that decides whether a
 * popup may show, whether client-area animations are on, the default notification sound, and DWM
 * rounded corners for a window. Each library loads through JNA on first use. Every public call
 * first checks PlatformInfo.isWindows and falls back to a fixed answer (null, true or nothing)
 * when the platform, the library or the call fails. None of them lets an exception out.
 */
package com.zenmerex.desktop

import com.sun.jna.ptr.IntByReference
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import java.awt.Window

/** Windows-only calls through JNA; each library loads lazily and is null where it can't. */
internal object CornerPopupsWindows {
    // Loaded on first use; a library that can't load stays null.
    private val shell by lazy {
        // A failure to load leaves the library null, and every call through it then does
        // nothing.
        runCatching {
            com.sun.jna.Native.load("shell32", Shell32Q::class.java,
                com.sun.jna.win32.W32APIOptions.DEFAULT_OPTIONS)
        }.getOrNull()
    }
    /**
     * winmm, user32 and dwmapi follow the same pattern: one load attempt each, and a failed load
     * stays null and is never retried.
     */
    private val winmm by lazy {
        runCatching {
            com.sun.jna.Native.load("winmm", Winmm::class.java,
                com.sun.jna.win32.W32APIOptions.DEFAULT_OPTIONS)
        }.getOrNull()
    }
    private val user32 by lazy {
        runCatching {
            com.sun.jna.Native.load("user32", User32Q::class.java,
                com.sun.jna.win32.W32APIOptions.DEFAULT_OPTIONS)
        }.getOrNull()
    }
    private val dwm by lazy {
        runCatching {
            com.sun.jna.Native.load("dwmapi", Dwm::class.java,
                com.sun.jna.win32.W32APIOptions.DEFAULT_OPTIONS)
        }.getOrNull()
    }

    /** PlaySoundW from winmm. */
    private interface Winmm : com.sun.jna.Library {
        fun PlaySoundW(
            psz: com.sun.jna.WString?,
            hmod: com.sun.jna.Pointer?,
            fdwSound: Int,
        ): Boolean
    }
    /**
     * Flags for PlaySoundW. ALIAS treats the string as a system sound name, ASYNC returns without
     * waiting, and NODEFAULT plays nothing if the alias is missing.
     */
    private const val SND_ASYNC = 0x0001
    private const val SND_NODEFAULT = 0x0002
    private const val SND_ALIAS = 0x00010000

    /**
     * SHQueryUserNotificationState writes the state into pquns and returns an HRESULT.
     */
    private interface Shell32Q : com.sun.jna.Library {
        fun SHQueryUserNotificationState(pquns: IntByReference): Int
    }

    /** SystemParametersInfoW, for whether animations are on. */
    private interface User32Q : com.sun.jna.Library {
        fun SystemParametersInfoW(
            uiAction: Int, uiParam: Int, pvParam: IntByReference, fWinIni: Int,
        ): Boolean
    }

    /** dwmapi: window attributes. */
    private interface Dwm : com.sun.jna.Library {
        fun DwmSetWindowAttribute(
            hwnd: com.sun.jna.platform.win32.WinDef.HWND,
            attribute: Int,
            pvAttribute: IntByReference,
            cbAttribute: Int,
        ): Int
    }

    /**
     * The query writes its answer into pvParam, where zero means off.
     */
    private const val SPI_GETCLIENTAREAANIMATION = 0x1042

    /**
     * Locked (1), a full-screen game (3) and a presentation (4) keep the corner shut;
     * any other or an unknown state lets it through.
     */
    internal fun accepts(state: Int?): Boolean =
        state == null || state !in setOf(1, 3, 4)

    /** The state's name for the log. */
    internal fun stateName(state: Int): String = when (state) {
        // Used only for log text. Unknown values take the generic form, so 9 reads "state 9".
        1 -> "locked or screensaver (1)"
        2 -> "busy (2)"
        3 -> "full-screen game (3)"
        4 -> "presentation (4)"
        5 -> "accepts (5)"
        6 -> "quiet time (6)"
        7 -> "app (7)"
        else -> "state $state"
    }

    /** `null` when the query is impossible or not on Windows. */
    fun notificationState(): Int? {
        // Not being on Windows, a missing library and a throwing call each give null.
        if (!PlatformInfo.isWindows) return null
        val api = shell ?: return null
        val state = IntByReference()
        val hr = runCatching { api.SHQueryUserNotificationState(state) }.getOrNull()
            ?: return null
        // Only an hr of 0 (S_OK) means state holds a value.
        return if (hr == 0) state.value else null
    }

    /** `true` when the answer is unclear: the windows then move as usual. */
    fun animations(): Boolean {
        if (!PlatformInfo.isWindows) return true
        val api = user32 ?: return true
        // Preset to 1, but a failed call returns true regardless of it.
        val on = IntByReference(1)
        // getOrDefault(false) sends a thrown call down the same path as a call that returned
        // false.
        val ok = runCatching {
            api.SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION, 0, on, 0)
        }.getOrDefault(false)
        // Any non-zero answer counts as on, and only 0 turns animations off.
        return if (ok) on.value != 0 else true
    }

    /** The system's default notification sound, played asynchronously; a failure is only logged. */
    fun sound() {
        // When winmm is null, the ?. call is skipped and nothing is logged. Only a thrown call is
        // logged, with just the exception's class name.
        if (!PlatformInfo.isWindows) return
        runCatching {
            winmm?.PlaySoundW(
                com.sun.jna.WString("Notification.Default"),
                null,
                SND_ALIAS or SND_ASYNC or SND_NODEFAULT,
            )
        }.onFailure {
            AppLog.w("Corner", "no sound: ${it.javaClass.simpleName}")
        }
    }

    /** Asks DWM for rounded corners; where that isn't possible nothing happens. */
    fun roundCorners(window: Window) {
        // Exceptions from the handle lookup or from the DWM call are caught by runCatching. A null
        // dwm skips the call.
        if (!PlatformInfo.isWindows) return
        runCatching {
            // runCatching is inline, so this return leaves roundCorners itself when there is
            // no native handle.
            val handle = com.sun.jna.Native.getComponentPointer(window) ?: return
            val hwnd = com.sun.jna.platform.win32.WinDef.HWND(handle)
            // The last argument is the size of the int value in bytes.
            dwm?.DwmSetWindowAttribute(hwnd, 33 /* DWMWA_WINDOW_CORNER_PREFERENCE */,
                IntByReference(2 /* ROUND */), 4)
        }
    }
}
