package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.util.Base64

/**
 * Rich notifications via WinRT `ToastNotificationManager`, driven through PowerShell.
 * The toast XML is passed base64-encoded rather than escaped onto the command line.
 * When not on Windows, or when showing the toast fails, the caller's fallback runs.
 */
object WindowsToast {

    const val APP_ID = "ZenmeRex.Desktop"

    /**
     * One daemon thread runs registry writes and PowerShell launches in submission order, and it
     * does not keep the JVM alive at exit.
     */
    private val thread = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "toast").apply { isDaemon = true }
    }

    const val GROUP = "chats"

    /** (Re)create the HKCU AUMID registration so toasts find their registered app. */
    fun register() {
        if (!PlatformInfo.isWindows) return
        thread.execute { runCatching {
            val icon = iconFile()
            val key = "Software\\Classes\\AppUserModelId\\$APP_ID"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, key)
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, key, "DisplayName", "ZenmeRex")
            Advapi32Util.registrySetStringValue(
                WinReg.HKEY_CURRENT_USER, key, "IconUri", icon.absolutePath,
            )
            // Register the zenmerex:// URI scheme only when running jpackage-deployed.
            val exe = System.getProperty("jpackage.app-path") ?: return@runCatching
            val scheme = "zenmerex"
            val p = "Software\\Classes\\$scheme"
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, "$p\\shell\\open\\command")
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, p, "", "URL:ZenmeRex")
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, p, "URL Protocol", "")
            // "%1" is quoted so a URI containing spaces arrives as a single argument.
            Advapi32Util.registrySetStringValue(
                WinReg.HKEY_CURRENT_USER, "$p\\shell\\open\\command", "", "\"$exe\" \"%1\"",
            )
        }.onFailure { AppLog.w("Toast", "registration failed", it) } }
    }

    // Copies the bundled app icon into the cache dir on first use.
    private fun iconFile() = File(DesktopPaths.cacheDir, "notification-icon.png").apply {
        // A zero-length file is copied again. If the resource is missing, no file is created.
        if (!exists() || length() == 0L) {
            WindowsToast::class.java.getResourceAsStream("/zenmerex.png")?.use { i ->
                outputStream().use(i::copyTo)
            }
        }
    }

    /** Local file path -> `file:///` URI (forward slashes). */
    fun fileUri(f: File): String = "file:///" + f.absolutePath.replace('\\', '/').removePrefix("/")

    /** XML attribute escape. */
    private fun esc(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /** Pure XML construction, kept separate from the process launch. */
    fun xml(
        title: String,
        text: String,
        open: String,
        buttons: List<Pair<String, String>>,
        silent: Boolean,
        icon: String? = null,
        round: Boolean = false,
    ): String = buildString {
        append("<toast activationType=\"protocol\" launch=\"").append(esc(open)).append("\">")
        append("<visual><binding template=\"ToastGeneric\"><text>")
            .append(esc(title)).append("</text><text>")
            .append(esc(text.take(600))).append("</text>")
        if (icon != null) {
            // hint-crop=circle shapes the app-logo image like a contact avatar.
            append("<image placement=\"appLogoOverride\"")
                .append(if (round) " hint-crop=\"circle\"" else "")
                .append(" src=\"").append(esc(icon)).append("\"/>"
                )
        }
        append("</binding></visual>")
        if (buttons.isNotEmpty()) {
            append("<actions>")
            for ((label, url) in buttons) append("<action activationType=\"protocol\" content=\"")
                .append(esc(label)).append("\" arguments=\"").append(esc(url))
                .append("\"/>")
            append("</actions>")
        }
        if (silent) append("<audio silent=\"true\"/>")
        append("</toast>")
    }

    /**
     * The complete PowerShell script, with the toast XML passed base64-encoded.
     * dryRun = build the toast without showing it.
     * `popup=false` sets SuppressPopup, so the toast only lands in Action Center.
     * `tag` (with the fixed group) identifies the entry for later replacement or removal.
     */
    fun script(
        xml: String, dryRun: Boolean = false, tag: String? = null,
        popup: Boolean = true,
    ): String {
        // Base64 output never contains a single quote, so titles or text with quotes cannot break
        // out of the single-quoted PowerShell literal below.
        val b64 = Base64.getEncoder().encodeToString(xml.toByteArray(Charsets.UTF_8))
        // With ErrorActionPreference 'Stop', a malformed XML document makes the script exit
        // non-zero even when dryRun skips Show.
        return """
        ${'$'}ErrorActionPreference = 'Stop'
        [Windows.UI.Notifications.ToastNotificationManager, Windows.UI.Notifications, ContentType = WindowsRuntime] | Out-Null
        [Windows.Data.Xml.Dom.XmlDocument, Windows.Data.Xml.Dom.XmlDocument, ContentType = WindowsRuntime] | Out-Null
        ${'$'}xml = New-Object Windows.Data.Xml.Dom.XmlDocument
        ${'$'}xml.LoadXml([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('$b64')))
        ${'$'}toast = New-Object Windows.UI.Notifications.ToastNotification ${'$'}xml
        ${if (tag == null) "" else "\$toast.Tag = '${tagOf(tag)}'; \$toast.Group = '$GROUP'"}
        ${if (popup) "" else "\$toast.SuppressPopup = \$true"}
        ${if (dryRun) "" else "[Windows.UI.Notifications.ToastNotificationManager]::CreateToastNotifier('$APP_ID').Show(\$toast)"}
    """.trimIndent()
    }

    /** Script that removes the tagged toast from Action Center history. */
    fun removeScript(tag: String): String = """
        ${'$'}ErrorActionPreference = 'Stop'
        [Windows.UI.Notifications.ToastNotificationManager, Windows.UI.Notifications, ContentType = WindowsRuntime] | Out-Null
        [Windows.UI.Notifications.ToastNotificationManager]::History.Remove('${tagOf(tag)}', '$GROUP', '$APP_ID')
    """.trimIndent()

    /** Remove a toast from Action Center. Async like show().
     *  No-op on non-Windows; failures are ignored. */
    fun remove(tag: String) {
        if (!PlatformInfo.isWindows) return
        thread.execute { runCatching { run(removeScript(tag)) } }
    }

    /** Blocking; true when PowerShell exited with 0. */
    fun run(script: String): Boolean =
        runCapturing(script).first
    /** Runs a script via PowerShell's -EncodedCommand. Returns (success, output). */
    fun runCapturing(script: String): Pair<Boolean, String> {
        // PowerShell's -EncodedCommand expects base64 of UTF-16LE text, so any other charset here
        // makes the script unreadable.
        val b64 = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val p = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass", "-EncodedCommand", b64,
        ).redirectErrorStream(true).start()
        // Output is read to end-of-stream before waiting, so a full pipe cannot stall the process;
        // the 15-second waitFor limit counts only from that point.
        val out = p.inputStream.bufferedReader().readText()
        val ok = p.waitFor(15, java.util.concurrent.TimeUnit.SECONDS)
        if (!ok) { p.destroyForcibly(); return false to "timeout: $out" }
        if (p.exitValue() != 0) AppLog.w("Toast", "powershell ${p.exitValue()}: ${out.take(300)}")
        // exitValue is read only after waitFor reported the process finished.
        return (p.exitValue() == 0) to out
    }

    /** Action Center tag for a key: only letters, digits, '-' and '_', at most 64 chars. */
    fun tagOf(key: String): String =
        key.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(64)

    fun show(
        title: String,
        text: String,
        open: String,
        buttons: List<Pair<String, String>>,
        silent: Boolean,
        picture: File? = null,
        tag: String? = null,
        popup: Boolean = true,
        fallback: () -> Unit,
    ) {
        // Off Windows the fallback runs on the caller's thread. On Windows it runs on the toast
        // thread.
        if (!PlatformInfo.isWindows) return fallback()
        thread.execute {
            // Every toast gets an image: the given picture (round-cropped) or the app logo.
            val file = picture ?: iconFile()
            val uri = fileUri(file)
            // Exceptions, such as powershell.exe failing to start, count as failure and trigger
            // the fallback.
            val ok = runCatching {
                // A toast that suppresses its popup is also made silent.
                run(
                    script(
                        xml(
                            title, text, open, buttons, silent || !popup,
                            uri, round = picture != null,
                        ),
                        tag = tag, popup = popup,
                    ),
                )
            }.getOrDefault(false)
            if (!ok) fallback()
        }
    }
}
