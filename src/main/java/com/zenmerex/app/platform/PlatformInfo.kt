/*
 * Desktop platform facts: fixed capability flags and Russian device labels, OS name and version
 * from system properties, host name as model, and version data from a bundled properties resource.
 */
package com.zenmerex.app.platform

import java.net.InetAddress
import java.util.Properties

object PlatformInfo {
    const val isDesktop = true
    val isWindows: Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows")

    const val canBlur = true
    const val canGlass = true

    const val device = "компьютер"
    const val onDevice = "на компьютере"
    val system: String
        get() = System.getProperty("os.name") + " " + System.getProperty("os.version")
    val model: String
        get() = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("компьютер")

    // versionName и versionCode читаются из ресурса /zenmerex-version.properties
    private val version by lazy {
        // A missing resource leaves the properties empty, so versionName reads dev and versionCode
        // reads 0; a non-numeric code also gives 0.
        Properties().also { p ->
            PlatformInfo::class.java.getResourceAsStream("/zenmerex-version.properties")
                ?.use { p.load(it) }
        }
    }
    val versionName: String
        get() = version.getProperty("versionName") ?: "dev"
    val versionCode: Int
        get() = version.getProperty("versionCode")?.toIntOrNull() ?: 0
}
