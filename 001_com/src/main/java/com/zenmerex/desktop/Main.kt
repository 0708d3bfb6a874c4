package com.zenmerex.desktop

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.application
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.CrashLog
import com.zenmerex.app.core.install
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.useClassicTextMenus
import com.zenmerex.app.ui.emoji.EmojiFont
import com.zenmerex.desktop.node.NodeServiceMain
import com.zenmerex.desktop.update.InstallMove
import com.zenmerex.desktop.update.MoveCommand
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.File
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.jetbrains.skia.Image

private val ZOOM_STEPS = listOf(0.8f, 0.9f, 1.0f, 1.15f, 1.3f, 1.5f)

/**
 * The desktop container provided to the composition; null where none is
 * provided.
 */
val LocalDesktop = staticCompositionLocalOf<DesktopContainer?> { null }

fun main(args: Array<String>) {
    // The floating helper window preview runs on its own: no data
    // directory, no instance lock, no app container.
    if (args.contains("--floating-assistant-preview")) {
        runFloatingAssistantPreview()
        return
    }
    // Only for a real install: Skia keeps its data under the cache directory.
    DesktopPaths.installRoot?.let { System.setProperty("skiko.data.path", File(DesktopPaths.cacheDir, "skiko").path) }
    // The node service runs headless: no window and no single-instance lock.
    if (args.contains("--node-service")) {
        NodeServiceMain.run()
        return
    }
    // A non-null result is an exit code, and null means these arguments are not such a command.
    NodeServiceMain.adminCommand(args)?.let { exitProcess(it) }
    // Headless contour commands exit before any window or single-instance lock.
    ContourCommand.run(args)?.let { exitProcess(it) }
    // Relocating the installation, before anything below reads the path it is
    // about to take away.
    MoveCommand.run(args)?.let { exitProcess(it) }
    WindowsSupport.checkOrExit()

    val dataDir = DesktopPaths.dataDir
    val link = args.firstOrNull { it.startsWith("zenmerex://") }
    // Null when another instance already holds the lock, and this launch then ends here.
    val instance = SingleInstance.acquire(dataDir, link) { handleSecondLaunch(dataDir, it) } ?: return

    DesktopLog.init(dataDir)
    CrashLog.install(File(dataDir, "crash"), "${PlatformInfo.versionName} (${PlatformInfo.versionCode})")
    CrashLog.report(File(dataDir, "crash"), false)
    // Finishing a move runs in the background; a failure is logged and
    // startup goes on.
    thread(name = "move-finish", isDaemon = true) {
        try {
            if (InstallMove.finishIfMoved(dataDir) && Autostart.enabled) {
                Autostart.enabled = true // re-registered after the move
            }
        } catch (t: Throwable) {
            AppLog.w("Move", "finishing the move", t)
        }
    }
    SystemTrust.install(dataDir) { handleTrustSignIn(it) }
    EmojiFont.preload()
    useClassicTextMenus()

    AppLog.i("Desktop", "start ${PlatformInfo.versionName} on ${PlatformInfo.system}")

    // Registers the app for Windows toasts.
    WindowsToast.register()
    PersonPresence.install()

    val container = DesktopContainer(dataDir)
    MemoryJournal.start { container.memoryLine() }
    // On memory pressure, the client releases its own caches.
    MemoryPressure.install { container.client.value?.trimMemory() }
    // Set before the window is created, and only when the user chose a
    // renderer on Windows.
    container.desktopPrefs.renderApi?.takeIf { PlatformInfo.isWindows }?.let {
        System.setProperty("skiko.renderApi", it)
        AppLog.i("Desktop", "render api $it")
    }
    // On JVM exit, the single-instance lock is released before the container shuts down.
    Runtime.getRuntime().addShutdownHook(Thread {
        instance.close()
        container.shutdown()
    })

    // A startup `zenmerex://` link is handled before the window is built;
    // the window starts hidden unless the link asks for it.
    val showWindow = link == null || container.handleLink(link)
    val startMinimized = args.contains("--minimized") || !showWindow

    application { buildWindowContent(container, instance, startMinimized, this) }
}

/**
 * Throws if /zenmerex.png is not on the classpath.
 */
private fun loadIcon(): ImageBitmap =
    Image.makeFromEncoded(
        DesktopContainer::class.java.getResourceAsStream("/zenmerex.png")!!
            .use { it.readBytes() }
    ).toComposeImageBitmap()

/** Steps one increment out of [ZOOM_STEPS]; 0 resets to 100%. */
fun zoom(prefs: AppPrefs, step: Int) {
    if (step == 0) {
        prefs.textScale = 1f
        return
    }
    // Finds the first step at or above the current scale; the 0.001 margin absorbs float drift. A
    // scale between steps, such as 1.05, lands on the next step up (1.15), and a scale above every
    // step maps to the last step.
    val at = ZOOM_STEPS.indexOfFirst { it >= prefs.textScale - 0.001f }.let { if (it < 0) ZOOM_STEPS.lastIndex else it }
    // Clamped at both ends, so stepping past 0.8 or 1.5 stays there. From 1.0, a step of +1 gives
    // 1.15 and -1 gives 0.9.
    prefs.textScale = ZOOM_STEPS[(at + step).coerceIn(0, ZOOM_STEPS.lastIndex)]
}

/** True when a 40 px tall strip along the top of a window at (x, y) with width w,
 * inset from its edges, lies on a connected display; false on any failure. */
private fun onScreen(x: Int, y: Int, w: Int, h: Int): Boolean = try {
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any {
        // Inset 40 px on each side and 10 px down, so the strip is still grabbable. The width is
        // kept at least 1 so a very narrow window still gives a non-empty rectangle.
        it.defaultConfiguration.bounds.intersects(Rectangle(x + 40, y + 10, (w - 80).coerceAtLeast(1), 40))
    }
} catch (_: Throwable) {
    false
}
