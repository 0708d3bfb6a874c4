/*
 * Works out where the desktop app keeps its data, cache, node, updates and CLI home directories.
 * If an override root exists, everything goes under that one folder. The override comes from the
 * ZENMEREX_DATA_DIR variable, or from a "Data" folder in the Windows install root. Without one,
 * placesOf picks per-OS locations from APPDATA/LOCALAPPDATA on Windows or the XDG variables
 * elsewhere. The lazy directory properties create their folder on first read, while the plain
 * getters only compute paths.
 */
package com.zenmerex.desktop

import com.zenmerex.app.platform.PlatformInfo
import java.io.File

object DesktopPaths {

    /**
     * Null on non-Windows; on Windows the jpackage launcher path property, if set, is handed to
     * installRootOf.
     */
    val installRoot: File? by lazy {
        if (PlatformInfo.isWindows) {
            installRootOf(System.getProperty("jpackage.app-path")?.let { File(it) })
        } else null
    }

    // Explicit data directory from the environment, else a "Data" folder inside the install root.
    private val override: File? = run {
        System.getenv("ZENMEREX_DATA_DIR")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: installRoot?.let { File(it, "Data") }
    }

    /**
     * Lazy on purpose: placesOf defaults to DesktopPaths.home, which is declared further down and
     * would not yet be set if this ran during object initialization.
     */
    val places: Places by lazy { placesOf(override) }

    /**
     * The first read creates the directory together with any missing parents; later reads return
     * the cached File without touching disk.
     */
    val dataDir: File by lazy { places.data.also { it.mkdirs() } }
    val cacheDir: File by lazy { places.cache.also { it.mkdirs() } }
    /**
     * Recomputed on every read, and it creates cacheDir but never the spool folder itself.
     */
    val spoolDir: File get() = File(cacheDir, "spool")
    val nodeDir: File by lazy { places.node.also { it.mkdirs() } }
    val updatesDir: File by lazy { places.updates.also { it.mkdirs() } }

    val cliHome: File get() = places.cliHome
    val workHome: File get() = places.workHome
    val zenmeRexFolder: File get() = places.zenmeRexFolder
    val downloads: File get() = File(System.getProperty("user.home"), "Downloads")

    /**
     * Only on Windows and only with no override, pointing at LOCALAPPDATA\ZenmeRex\node, which is
     * a different place from the current LOCALAPPDATA\ZenmeRexNode.
     */
    val legacyNodeDir: File? get() {
        if (!PlatformInfo.isWindows || override != null) return null
        val base = System.getenv("LOCALAPPDATA") ?: "$home\\AppData\\Local"
        return File(File(base, "ZenmeRex"), "node")
    }

    private val home: String = System.getProperty("user.home")

    /**
     * With no XDG variables and home "/home/u", data is "/home/u/.local/share/zenmerex-desktop"
     * and node sits inside it as ".../node".
     */
    fun placesOf(
        inside: File?,
        windows: Boolean = PlatformInfo.isWindows,
        env: (String) -> String? = System::getenv,
        home: String = DesktopPaths.home,
    ): Places {
        // With inside "/d", data and zenmeRexFolder are both "/d", and the rest are "/d/cache",
        // "/d/node", "/d/updates" and "/d/cli-home".
        if (inside != null) {
            return Places(
                inside,
                File(inside, "cache"),
                File(inside, "node"),
                File(inside, "updates"),
                File(inside, "cli-home"),
                inside,
            )
        }

        // Computed on both platforms but read only by the Windows branch.
        val localAppData = env("LOCALAPPDATA") ?: "$home\\AppData\\Local"

        // On Windows, data roams under APPDATA while cache, node and updates stay machine-local
        // under LOCALAPPDATA.
        return if (windows) {
            val appData = env("APPDATA") ?: "$home\\AppData\\Roaming"
            Places(
                File(appData, "ZenmeRex"),
                File(File(localAppData, "ZenmeRex"), "cache"),
                File(localAppData, "ZenmeRexNode"),
                File(localAppData, "ZenmeRexUpdates"),
                File(home, ".happier"),
                File(home),
            )
        } else {
            val dataHome = env("XDG_DATA_HOME") ?: "$home/.local/share"
            val cacheHome = env("XDG_CACHE_HOME") ?: "$home/.cache"
            Places(
                File(dataHome, "zenmerex-desktop"),
                File(cacheHome, "zenmerex-desktop"),
                File(dataHome, "zenmerex-desktop/node"),
                File(File(cacheHome, "zenmerex-desktop"), "updates"),
                File(home, ".happier"),
                File(home),
            )
        }
    }
}
