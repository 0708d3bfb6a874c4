/*
 * Turns launch-at-login on or off for the current Windows user by writing or deleting one value
 * under the Run registry key. The value holds the quoted launcher path followed by --minimized.
 * Every member does nothing, or reports false, when not on Windows or when the launcher property
 * is unset.
 */
package com.zenmerex.desktop

import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

object Autostart {
    private const val KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val NAME = "ZenmeRex"

    /**
     * Read from the jpackage.app-path system property; when it is null, autostart is unavailable.
     */
    private val launcher: String?
        get() = System.getProperty("jpackage.app-path")

    
    val available: Boolean get() = PlatformInfo.isWindows && launcher != null

    
    /**
     * Checks only that the value exists, not what path it holds, and a registry read error counts
     * as off.
     */
    val enabled: Boolean
        get() = available && runCatching {
            Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, NAME)
        }.getOrDefault(false)

    
    /**
     * Disabling deletes the value only if it exists, and write errors are dropped silently, so
     * callers should re-read enabled afterwards.
     */
    fun setEnabled(v: Boolean) {
        if (!available) return
        runCatching {
            if (v) Advapi32Util.registrySetStringValue(
                WinReg.HKEY_CURRENT_USER, KEY, NAME, "\"${launcher}\" --minimized"
            ) else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, NAME)) {
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY, NAME)
            }
        }
    }
}
