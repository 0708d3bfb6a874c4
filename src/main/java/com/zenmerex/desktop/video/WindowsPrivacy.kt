package com.zenmerex.desktop.video

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** Indique si l'accès à une capacité (micro, caméra…) est refusé dans les paramètres de confidentialité
 *  Windows, d'après la valeur "Value" du ConsentStore dans le registre. Lu via JNA. */
object WindowsPrivacy {
  private const val STORE = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\CapabilityAccessManager\\ConsentStore\\"

  /**
   * A "Deny" in any of the three keys is enough; the machine-wide setting is checked first.
   */
  fun denied(capability: String): Boolean =
    deny(WinReg.HKEY_LOCAL_MACHINE, STORE + capability) ||
      deny(WinReg.HKEY_CURRENT_USER, STORE + capability) ||
      deny(WinReg.HKEY_CURRENT_USER, STORE + capability + "\\NonPackaged")

  private fun deny(root: com.sun.jna.platform.win32.WinReg.HKEY, key: String): Boolean =
    runCatching {
      Advapi32Util.registryValueExists(root, key, "Value") &&
        Advapi32Util.registryGetStringValue(root, key, "Value") == "Deny"
    }.getOrDefault(false)
}
