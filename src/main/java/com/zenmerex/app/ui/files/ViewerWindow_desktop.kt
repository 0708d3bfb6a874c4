/*
 * Shows file-viewer content either inline, when the JVM is headless or the system property
 * "zenmerex.viewer.inline" equals "true", or in its own undecorated desktop window. In both cases
 * the content gets a ViewerChrome through LocalViewerChrome, which supplies window buttons, a drag
 * area and image copying. In window mode, ViewerHost places the window using the last saved viewer
 * bounds, the main window's bounds, or a centred box capped at 1100x780. When the window is
 * disposed, the maximized flag and floating bounds are written back to ViewerWindows. Opening a
 * new host first calls the close callback stored in ViewerWindows.close, then replaces it with its
 * own.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.desktop.LocalAppWindow
import com.zenmerex.desktop.WindowIcons

import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef

import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.util.concurrent.atomic.AtomicReference

import javax.imageio.ImageIO

import kotlinx.coroutines.delay

import org.jetbrains.skia.Image

/**
 * Null by default. When it is provided, the viewer sits near overAll.near and stays on top. It is
 * sized from the usable screen area, and its AWT window is passed to own. In that mode main is
 * null, so the main window's bounds and native ownership are skipped.
 */
val LocalViewerOverAll = staticCompositionLocalOf<ViewerOverAll?> { null }

/**
 * Decoding tries Skia first and falls back to ImageIO if reading the bytes or decoding fails. The
 * file list is offered in every case, but the image flavor only when decoding produced a bitmap.
 * The result is true only when the clipboard accepted the contents and a bitmap exists, so a copy
 * of the file list alone reports false.
 */
private fun copyPicture(file: File): Boolean {
    val raw = runCatching { file.readBytes() }.getOrNull()
    val bitmap = raw?.let {
        runCatching {
            Image.makeFromEncoded(it).use { img -> img.toComposeImageBitmap().toAwtImage() }
        }.getOrNull()
    } ?: runCatching { ImageIO.read(file) }.getOrNull()
    val transferable = object : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> =
            if (bitmap != null) arrayOf(DataFlavor.imageFlavor, DataFlavor.javaFileListFlavor)
            else arrayOf(DataFlavor.javaFileListFlavor)

        // transferDataFlavors is Kotlin property access to getTransferDataFlavors, so the
        // supported flavors match the advertised list exactly.
        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
            flavor in transferDataFlavors

        override fun getTransferData(flavor: DataFlavor): Any = when {
            // Throws rather than returning null when decoding failed, for callers that ask for the
            // image flavor without checking support first.
            flavor == DataFlavor.imageFlavor -> bitmap ?: throw UnsupportedFlavorException(flavor)
            flavor == DataFlavor.javaFileListFlavor -> listOf(file)
            else -> throw UnsupportedFlavorException(flavor)
        }
    }
    // A null owner means no lost-ownership callback. Any exception, for example an unavailable
    // clipboard, is caught and becomes false.
    val copied = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
    }.isSuccess
    return copied && bitmap != null
}

@Composable
fun ViewerHost(onClose: () -> Unit, content: @Composable () -> Unit) {
    // The shutdown lambda and the ViewerWindows.close callback are created once. Reading through
    // this state lets them still call the latest onClose after recomposition.
    val onCloseState = rememberUpdatedState(onClose)

    // The inline chrome gets a fresh window state for its buttons, passes drag content through
    // unchanged and never copies images. The return skips all window creation.
    if (GraphicsEnvironment.isHeadless() || System.getProperty("zenmerex.viewer.inline") == "true") {
        val chrome = remember {
            object : ViewerChrome {
                @Composable
                override fun WindowButtons(onClose: () -> Unit, tint: Color) {
                    com.zenmerex.desktop.WindowButtons(
                        state = rememberWindowState(),
                        onClose = onClose,
                        tint = tint,
                    )
                }

                @Composable
                override fun DragArea(content: @Composable () -> Unit) {
                    content()
                }

                override fun copyImage(file: File) = false
            }
        }
        CompositionLocalProvider(LocalViewerChrome provides chrome) {
            Box(Modifier.fillMaxSize()) { content() }
        }
        return
    }

    val overAll = LocalViewerOverAll.current
    val near = overAll?.near ?: LocalAppWindow.current
    val main = LocalAppWindow.current.takeIf { overAll == null }
    // The AWT window does not exist yet when shutdown is built. This reference lets shutdown hide
    // the window once it has been created.
    val ownerRef = remember { AtomicReference<java.awt.Window?>(null) }
    // Hiding the window before calling onClose makes it disappear at once, even if the caller
    // tears down the composition later.
    val shutdown: () -> Unit = remember(ownerRef, onCloseState) {
        {
            ownerRef.get()?.isVisible = false
            onCloseState.value()
        }
    }
    // Keyed on Unit, so this runs once per host. On dispose the callback is cleared only if it is
    // still this host's, checked by identity, so a newer viewer's registration survives.
    DisposableEffect(Unit) {
        val local = { onCloseState.value() }
        ViewerWindows.close?.invoke()
        ViewerWindows.close = local
        onDispose { if (ViewerWindows.close === local) ViewerWindows.close = null }
    }
    // Saved bounds win over everything else. The main window is reused only while showing and at
    // least 480x360. Example: a usable area of 1920x1040 at 0,0 gives 1100x780 at
    // x=(1920-1100)/2=410, y=(1040-780)/2=130.
    val initialBounds = remember {
        ViewerWindows.bounds
            ?: main?.takeIf { it.isShowing && it.width >= 480 && it.height >= 360 }?.bounds
            ?: run {
                val gc = near?.graphicsConfiguration
                // Usable screen area (minus taskbars) only when shown over another window
                val area = gc?.takeIf { overAll != null }?.let {
                    val bounds = it.bounds
                    val insets = Toolkit.getDefaultToolkit().getScreenInsets(it)
                    Rectangle(
                        bounds.x + insets.left,
                        bounds.y + insets.top,
                        bounds.width - insets.left - insets.right,
                        bounds.height - insets.top - insets.bottom,
                    )
                } ?: GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
                // On a 1024x700 area the size clamps to 1024x700 and the offsets become zero, so
                // the window fills the area.
                val width = minOf(1100, area.width)
                val height = minOf(780, area.height)
                Rectangle(
                    area.x + (area.width - width) / 2,
                    area.y + (area.height - height) / 2,
                    width,
                    height,
                )
            }
    }
    // AWT pixel values are reused directly as dp. The size is raised to at least 480x360, the same
    // floor as minimumSize.
    val windowState = rememberWindowState(
        placement = if (ViewerWindows.maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
        position = WindowPosition(initialBounds.x.dp, initialBounds.y.dp),
        size = DpSize(
            width = initialBounds.width.coerceAtLeast(480).dp,
            height = initialBounds.height.coerceAtLeast(360).dp,
        ),
    )

    // Because the window is undecorated, moving and closing depend on the chrome's DragArea and
    // WindowButtons. Escape is caught in preview, before the content sees it.
    Window(
        onCloseRequest = shutdown,
        state = windowState,
        title = "Просмотр — ZenmeRex",
        undecorated = true,
        alwaysOnTop = overAll != null,
        onPreviewKeyEvent = { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                shutdown()
                true
            } else false
        },
    ) {
        val window = this.window
        val frame = this
        // On Windows with a main window, the loop polls every 20 ms until a native handle exists,
        // then sets the owner. Any failure there is swallowed, and toFront still runs.
        LaunchedEffect(Unit) {
            window.minimumSize = Dimension(480, 360)
            WindowIcons.install(window)
            if (main != null && PlatformInfo.isWindows) runCatching {
                while (!window.isDisplayable) delay(20)
                val hwnd = Native.getWindowPointer(window)
                val owner = Native.getWindowPointer(main)
                if (hwnd != null && owner != null) {
                    // -8 is GWLP_HWNDPARENT: make the main window the owner of the viewer
                    User32.INSTANCE.SetWindowLongPtr(WinDef.HWND(hwnd), -8, owner)
                }
            }
            window.toFront()
        }
        // On dispose the maximized flag is always saved. Bounds are saved only when floating, so
        // maximizing keeps the previous floating bounds for the next viewer.
        DisposableEffect(window) {
            ownerRef.set(window)
            overAll?.own?.invoke(window)
            onDispose {
                ViewerWindows.maximized = windowState.placement == WindowPlacement.Maximized
                if (windowState.placement == WindowPlacement.Floating) ViewerWindows.bounds = window.bounds
            }
        }
        val chrome = remember(window) {
            object : ViewerChrome {
                @Composable
                override fun WindowButtons(onClose: () -> Unit, tint: Color) {
                    // The frame is hidden before onClose, mirroring shutdown.
                    com.zenmerex.desktop.WindowButtons(
                        state = windowState,
                        onClose = {
                            frame.window.isVisible = false
                            onClose()
                        },
                        journal = "viewer",
                        tint = tint,
                    )
                }

                @Composable
                override fun DragArea(content: @Composable () -> Unit) {
                    WindowDraggableArea { content() }
                }

                override fun copyImage(file: File) = copyPicture(file)
            }
        }
        // Content sees the viewer window as the app window only in over-all mode; otherwise the
        // main window value is passed through.
        CompositionLocalProvider(
            LocalViewerChrome provides chrome,
            LocalAppWindow provides if (overAll != null) window else main,
        ) { content() }
    }
}
