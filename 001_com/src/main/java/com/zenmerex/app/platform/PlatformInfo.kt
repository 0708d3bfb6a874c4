package com.zenmerex.app.platform

import java.net.InetAddress
import java.util.Properties

actual object PlatformInfo {
    actual const val isDesktop = true
    /**
     * A missing os.name becomes an empty string, so this is false rather than throwing.
     */
    actual val isWindows: Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows")

    actual const val canBlur = true
    actual const val canGlass = true

    actual const val device = "компьютер"
    actual const val onDevice = "на компьютере"
    actual val system: String
        get() = System.getProperty("os.name") + " " + System.getProperty("os.version")
    actual val model: String
        get() = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("компьютер")

    // versionName и versionCode читаются из ресурса /zenmerex-version.properties
    private val version by lazy {
        Properties().also { p ->
            PlatformInfo::class.java.getResourceAsStream("/zenmerex-version.properties")
                ?.use { p.load(it) }
        }
    }
    /**
     * A missing resource or key gives "dev".
     */
    actual val versionName: String
        get() = version.getProperty("versionName") ?: "dev"
    /**
     * A missing or non-numeric versionCode gives 0.
     */
    actual val versionCode: Int
        get() = version.getProperty("versionCode")?.toIntOrNull() ?: 0
}
