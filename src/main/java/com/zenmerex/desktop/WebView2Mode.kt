package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.ptr.PointerByReference
import java.io.File

/**
 * Decides whether WebView2 is started with [SAFE_ARGUMENTS], and remembers
 * per installed WebView2 version that the safe way was needed.
 */
internal object WebView2Mode {
    /** Browser arguments used when starting in safe mode. */
    const val SAFE_ARGUMENTS =
        "--disable-gpu-compositing " +
            "--disable-features=CalculateNativeWinOcclusion"

    private val marker: File get() = File(DesktopPaths.cacheDir, "webview2-safe.txt")

    /** Set once [learn] has been called in this run. */
    @Volatile
    private var learned = false

    /**
     * The installed WebView2 version, or null when it cannot be determined.
     */
    val runtime: String? by lazy {
        runCatching {
            // Without the loader the version is unknown, so only this run or the property can turn
            // safe mode on.
            val loader = WebView2Loader.instance ?: return@runCatching null
            val version = PointerByReference()
            val failed = loader.GetAvailableCoreWebView2BrowserVersionString(null, version)
            // Any non-zero result is a failure.
            if (failed != 0 || version.value == null) return@runCatching null
            try {
                version.value.getWideString(0)
            } finally {
                // The caller owns the returned string. It is freed with the COM allocator once
                // copied, even if reading it throws.
                Ole32.INSTANCE.CoTaskMemFree(version.value)
            }
        }.onFailure { AppLog.w("WebView2", "version: $it") }.getOrNull()
    }

    /**
     * Whether to start in safe mode: when learned in this run, forced by the
     * system property, or remembered for exactly the installed version.
     */
    fun startSafe(): Boolean {
        // The property switches safe mode on only when it is exactly "1".
        if (learned || System.getProperty("zenmerex.webview2.safe") == "1") return true
        val version = runtime ?: return false
        // A missing or unreadable marker means false. After a WebView2 update the versions differ,
        // so the marker no longer applies.
        return runCatching { marker.readText().trim() == version }.getOrDefault(false)
    }

    /**
     * Switches to safe mode for the rest of this run and remembers it for the
     * installed WebView2 version.
     */
    fun learn() {
        // Set before the version lookup, so this run stays safe even when nothing can be
        // remembered.
        learned = true
        val version = runtime ?: return
        runCatching {
            marker.parentFile?.mkdirs()
            // Overwrites the file, so only the latest version is kept.
            marker.writeText(version)
        }.onFailure { AppLog.w("WebView2", "safe mode not kept: $it") }
        AppLog.i("WebView2", "WebView2 $version: pages are drawn the safe way on this computer")
    }
}
