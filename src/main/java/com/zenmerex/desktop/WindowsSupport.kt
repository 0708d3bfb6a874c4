package com.zenmerex.desktop

import kotlin.system.exitProcess

internal object WindowsSupport {
    fun tooOld(osName: String?, osVersion: String?): String? {
        if (osName?.startsWith("Windows") != true) return null
        // A missing or unparseable version counts as supported. Example: "6.1" gives major 6 and a
        // message, while "10.0" gives null.
        val major = osVersion?.substringBefore('.')?.toIntOrNull() ?: return null
        if (major >= 10) return null
        return "ZenmeRex работает на Windows 10 и Windows 11, а на этом компьютере " +
            "$osName. Обновите Windows или установите ZenmeRex на другой компьютер."
    }

    fun checkOrExit() {
        val message = tooOld(System.getProperty("os.name"), System.getProperty("os.version")) ?: return
        // A dialog failure, such as a headless environment, is ignored, and the process still
        // exits with code 1.
        runCatching {
            javax.swing.JOptionPane.showMessageDialog(
                null,
                message,
                "ZenmeRex",
                javax.swing.JOptionPane.ERROR_MESSAGE,
            )
        }
        exitProcess(1)
    }
}
