package com.zenmerex.desktop

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.CallbackReference
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Window
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlin.jvm.JvmField

/** The custom title bar's hit tests, handed down the composition. */
val LocalTitleBarHits = staticCompositionLocalOf { TitleBarHitTest() }

/**
 * Custom title bar support on Windows: the native window is subclassed so that resize edges and
 * the caption still come from hit testing, and the frame is restyled so Windows keeps its shadow.
 */
object WindowFrame {
    private val user32: User32 get() = User32.INSTANCE
    private val extra: User32Extra by lazy { Native.load("user32", User32Extra::class.java, W32APIOptions.DEFAULT_OPTIONS) }
    private val dwm: Dwm by lazy { Native.load("dwmapi", Dwm::class.java, W32APIOptions.DEFAULT_OPTIONS) }

    const val HTTRANSPARENT = -1

    /**
     * Holds the window procedures and the ones they replaced, so they are not garbage collected
     * while Windows still calls them.
     */
    private val keep = mutableListOf<Any>()

    /** Called on every WM_NCCALCSIZE with whether the window is maximised and minimised. */
    @Volatile internal var onNcCalcSize: ((maximized: Boolean, minimised: Boolean) -> Unit)? = null

    /** Hit test for a WM_NCHITTEST message; [lParam] carries the point in screen coordinates. */
    fun hitTest(hwnd: WinDef.HWND, lParam: Long, hits: TitleBarHitTest): Int {
        // WM_NCHITTEST packs x in the low word and y in the high word as signed 16-bit values.
        // Going through Short sign-extends them, so points on monitors left of or above the
        // primary stay negative: 0xFFF6 becomes -10, not 65526.
        val point = WinDef.POINT(
            (lParam and 0xffff).toInt().toShort().toInt(),
            ((lParam shr 16) and 0xffff).toInt().toShort().toInt()
        )
        // If the point cannot be converted, the content gets the message rather than the frame.
        if (!extra.ScreenToClient(hwnd, point)) return HTCLIENT
        val client = WinDef.RECT()
        user32.GetClientRect(hwnd, client)
        return hitTest(point.x.toFloat(), point.y.toFloat(), client.right.toFloat(), client.bottom.toFloat(), hwnd.isMaximized, hits)
    }

    /** Hit test for a point in client coordinates of a window of the given size. */
    fun hitTest(x: Float, y: Float, width: Float, height: Float, maximized: Boolean, hits: TitleBarHitTest): Int {
        // A maximised window has no resize border.
        if (!maximized) {
            val border = hits.resizeBorder
            val left = x < border
            val right = x >= width - border
            val top = y < border
            val bottom = y >= height - border
            // Corners are tested before single edges, so a point inside the border of two edges
            // resizes diagonally. With border 8 and width 800, x = 795 counts as right because 795
            // >= 792.
            when {
                top && left -> return HTTOPLEFT
                top && right -> return HTTOPRIGHT
                bottom && left -> return HTBOTTOMLEFT
                bottom && right -> return HTBOTTOMRIGHT
                left -> return HTLEFT
                right -> return HTRIGHT
                top -> return HTTOP
                bottom -> return HTBOTTOM
            }
        }
        // The title bar drags the window except where an interactive element sits.
        if (y < hits.captionHeight && hits.interactive.values.none { it.contains(Offset(x, y)) }) return HTCAPTION
        return HTCLIENT
    }

    fun install(window: Window, hits: TitleBarHitTest, name: String = "window"): Boolean {
        if (!PlatformInfo.isWindows) return false
        return runCatching {
            val pointer = Native.getComponentPointer(window) ?: return false
            val hwnd = WinDef.HWND(pointer)

            subclass(hwnd) { hWnd, uMsg, wParam, lParam, _ ->
                when {
                    // Answering 0 without changing the proposed rectangle makes the client area
                    // span the whole window.
                    uMsg == WM_NCCALCSIZE && wParam.toLong() != 0L -> {
                        this.onNcCalcSize?.invoke(hWnd.isMaximized, hWnd.isMinimised)
                        /*
                         * A maximised window overshoots the monitor by its frame, so its client
                         * area is clamped to the work area.
                         */
                        if (hWnd.isMaximized) {
                            val monitor = user32.MonitorFromWindow(hWnd, WinUser.MONITOR_DEFAULTTONEAREST)
                            val info = WinUser.MONITORINFO()
                            user32.GetMonitorInfo(monitor, info)
                            // With wParam non-zero, lParam points to NCCALCSIZE_PARAMS. Its first
                            // RECT (four ints: left, top, right, bottom at offsets 0, 4, 8, 12)
                            // becomes the client area on return.
                            val rect = Pointer(lParam.toLong())
                            rect.setInt(0, info.rcWork.left)
                            rect.setInt(4, info.rcWork.top)
                            rect.setInt(8, info.rcWork.right)
                            rect.setInt(12, info.rcWork.bottom)
                        }
                        WinDef.LRESULT(0)
                    }
                    uMsg == WM_NCHITTEST -> WinDef.LRESULT(hitTest(hWnd, lParam.toLong(), hits).toLong())
                    uMsg == WM_SYSCOMMAND -> {
                        // System commands are journalled, then handled by the original procedure.
                        WindowJournal.sysCommand(wParam.toLong())?.let { WindowJournal.command(name, "windows: $it") }
                        // Null passes the message on to the procedure that was replaced.
                        null
                    }
                    else -> null
                }
            }

            /*
             * Child windows answer HTTRANSPARENT wherever the owner's hit test is not client
             * area, so edges and caption are handled by the owning window.
             */
            user32.EnumChildWindows(hwnd, { child, _ ->
                subclass(child) { _, uMsg, _, lParam, _ ->
                    if (uMsg == WM_NCHITTEST && hitTest(hwnd, lParam.toLong(), hits) != HTCLIENT) WinDef.LRESULT(HTTRANSPARENT.toLong()) else null
                }
                // Returning true keeps the enumeration going over every child.
                true
            }, null)

            var style = user32.GetWindowLong(hwnd, GWL_STYLE)
            // Resize and the system window commands rely on these styles.
            style = style or WS_THICKFRAME or WS_CAPTION or WS_SYSMENU or WS_MINIMIZEBOX or WS_MAXIMIZEBOX
            user32.SetWindowLong(hwnd, GWL_STYLE, style)

            // One pixel of frame extended into the client area keeps the DWM shadow.
            runCatching { dwm.DwmExtendFrameIntoClientArea(hwnd, Margins(0, 0, 1, 0)) }

            // Rounded corners on Windows 11; ignored where unsupported.
            runCatching { dwm.DwmSetWindowAttribute(hwnd, DWMWA_WINDOW_CORNER_PREFERENCE, IntByReference(DWMWCP_ROUND), 4) }

            // Runs after the subclassing so the first recomputed frame already goes through the
            // WM_NCCALCSIZE handler.
            recomputeFrame(hwnd)
            if (window is Frame) {
                // Only a Frame reports window state changes, so other windows get no refit.
                refitAfterMaximisedRestore(window, hwnd, name)
            }
            AppLog.i("Frame", "own title bar installed")
            true
        }.getOrElse { error ->
            AppLog.w("Frame", "own title bar not installed", error)
            false
        }
    }

    /** Makes Windows send WM_NCCALCSIZE again without moving, resizing or activating the window. */
    private fun recomputeFrame(hwnd: WinDef.HWND) {
        // The zero position and size are ignored because of SWP_NOMOVE and SWP_NOSIZE.
        user32.SetWindowPos(hwnd, null, 0, 0, 0, 0,
            SWP_FRAMECHANGED or SWP_NOMOVE or SWP_NOSIZE or SWP_NOZORDER or SWP_NOACTIVATE)
    }

    /**
     * When the window comes back from minimised into full screen, the frame is recomputed if
     * Windows has it maximised, and the client area, work area and surface sizes are journalled.
     */
    private fun refitAfterMaximisedRestore(window: Frame, hwnd: WinDef.HWND, name: String) {
        // Keeps more than one refit from being queued at a time.
        val pending = java.util.concurrent.atomic.AtomicBoolean(false)

        // Bit tests: a newState of MAXIMIZED_BOTH alone counts as full screen; MAXIMIZED_BOTH
        // together with ICONIFIED does not.
        window.addWindowStateListener { event ->
            val wasMinimised = event.oldState and Frame.ICONIFIED != 0
            val isFullScreen = event.newState and Frame.ICONIFIED == 0 && event.newState and Frame.MAXIMIZED_BOTH == Frame.MAXIMIZED_BOTH

            if (wasMinimised && isFullScreen && pending.compareAndSet(false, true)) {
                SwingUtilities.invokeLater {
                    try {
                        // The window may have been disposed between queueing and running.
                        if (!window.isDisplayable) return@invokeLater
                        val wasMaximised = hwnd.isMaximized
                        val before = clientArea(window)

                        // Recomputing only makes sense when the style says Windows has the window
                        // maximised.
                        if (wasMaximised) recomputeFrame(hwnd)

                        // Layer sizes in device pixels, to compare with the client area.
                        val scale = window.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
                        val surface = WindowRestore.layers(window)
                            .joinToString(",") { "${Math.round(it.width * scale)}x${Math.round(it.height * scale)}" }
                        WindowJournal.command(
                            name,
                            "full screen again: windows maximised=$wasMaximised, client ${before.text} → ${clientArea(window).text}, work area ${workArea(window).text}, surface $surface"
                        )
                    } catch (error: Throwable) {
                        AppLog.w("Frame", "$name: frame not recomputed after the restore", error)
                    } finally {
                        // Cleared even after a failure so a later restore can queue a refit again.
                        pending.set(false)
                    }
                }
            }
        }
    }

    private val Rectangle.text get() = "${width}x$height at $x,$y"

    private fun hwnd(window: Window) = WinDef.HWND(Native.getComponentPointer(window))

    /** The client area of the window, in screen coordinates. */
    fun clientArea(window: Window): Rectangle {
        val hwnd = hwnd(window)
        val client = WinDef.RECT()
        user32.GetClientRect(hwnd, client)
        val origin = WinDef.POINT(0, 0)
        extra.ClientToScreen(hwnd, origin)
        // GetClientRect always reports a left and top of 0, so only the origin needs converting to
        // screen coordinates.
        return Rectangle(origin.x, origin.y, client.right - client.left, client.bottom - client.top)
    }

    /** The work area of the monitor the window is on, in the same screen coordinates as [clientArea]. */
    fun workArea(window: Window): Rectangle {
        val monitor = user32.MonitorFromWindow(hwnd(window), WinUser.MONITOR_DEFAULTTONEAREST)
        val info = WinUser.MONITORINFO()
        user32.GetMonitorInfo(monitor, info)
        return info.rcWork.toRectangle()
    }

    /** Whether Windows has the window maximised, according to its style. */
    fun nativelyMaximized(window: Window) = hwnd(window).isMaximized

    /** Whether the client area is as large as the whole window. */
    internal fun clientCoversWindow(window: Window): Boolean {
        val hwnd = WinDef.HWND(Native.getComponentPointer(window))
        val frame = WinDef.RECT()
        val client = WinDef.RECT()
        user32.GetWindowRect(hwnd, frame)
        user32.GetClientRect(hwnd, client)
        // The client rectangle starts at 0,0, so its right and bottom are its width and height.
        return client.right == frame.right - frame.left && client.bottom == frame.bottom - frame.top
    }

    /** Sends WM_NCHITTEST for a point in screen coordinates, as Windows would, and returns the answer. */
    internal fun sendHitTest(window: Window, screenX: Int, screenY: Int): Int {
        // Each coordinate is cut to 16 bits, so -10 is sent as 0xFFF6, which hitTest sign-extends
        // back.
        val lParam = ((screenY and 0xffff) shl 16) or (screenX and 0xffff)
        return user32.SendMessage(WinDef.HWND(Native.getComponentPointer(window)), WM_NCHITTEST, WinDef.WPARAM(0), WinDef.LPARAM(lParam.toLong())).toInt()
    }

    private fun subclass(hwnd: WinDef.HWND, handler: (hWnd: WinDef.HWND, uMsg: Int, wParam: WinDef.WPARAM, lParam: WinDef.LPARAM, original: Pointer) -> WinDef.LRESULT?) {
        // Messages the handler leaves unanswered, or fails on, go on to the procedure that was in place.
        var original: Pointer? = null
        val procedure = WinUser.WindowProc { hWnd, uMsg, wParam, lParam ->
            val base = original ?: return@WindowProc WinDef.LRESULT(0)
            try {
                handler(hWnd, uMsg, wParam, lParam, base) ?: user32.CallWindowProc(base, hWnd, uMsg, wParam, lParam)
            } catch (error: Throwable) {
                // If the handler throws, the message is still handled by the previous procedure
                // rather than being lost.
                user32.CallWindowProc(base, hWnd, uMsg, wParam, lParam)
            }
        }
        // JNA frees a callback's native stub once the callback object is collected, so the
        // procedure must stay referenced while Windows can still call it.
        keep += procedure
        // SetWindowLongPtr returns the procedure it replaced, which every unanswered message is
        // forwarded to.
        original = user32.SetWindowLongPtr(hwnd, GWLP_WNDPROC, CallbackReference.getFunctionPointer(procedure))
        original?.let { keep += it }
    }

    private interface User32Extra : StdCallLibrary {
        fun ScreenToClient(hwnd: WinDef.HWND, point: WinDef.POINT): Boolean
        fun ClientToScreen(hwnd: WinDef.HWND, point: WinDef.POINT): Boolean
    }

    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: IntByReference, size: Int): Int
        fun DwmExtendFrameIntoClientArea(hwnd: WinDef.HWND, margins: Margins): Int
    }

    /** `MARGINS` from dwmapi.h. */
    @Structure.FieldOrder("cxLeftWidth", "cxRightWidth", "cyTopHeight", "cyBottomHeight")
    class Margins(@JvmField var cxLeftWidth: Int = 0, @JvmField var cxRightWidth: Int = 0, @JvmField var cyTopHeight: Int = 0, @JvmField var cyBottomHeight: Int = 0) : Structure()

    private val WinDef.HWND.isMaximized get() = user32.GetWindowLong(this, GWL_STYLE) and WS_MAXIMIZE != 0
    private val WinDef.HWND.isMinimised get() = user32.GetWindowLong(this, GWL_STYLE) and WS_MINIMIZE != 0

    private const val GWL_STYLE = -16
    private const val GWLP_WNDPROC = -4
    private const val WS_MAXIMIZE = 0x01000000
    private const val WS_MINIMIZE = 0x20000000
    private const val WS_THICKFRAME = 0x00040000
    private const val WS_CAPTION = 0x00C00000
    private const val WS_SYSMENU = 0x00080000
    private const val WS_MAXIMIZEBOX = 0x00010000
    private const val WS_MINIMIZEBOX = 0x00020000

    private const val SWP_NOSIZE = 0x0001
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_NOACTIVATE = 0x0010
    private const val SWP_FRAMECHANGED = 0x0020

    private const val WM_NCHITTEST = 0x0084
    private const val WM_NCCALCSIZE = 0x0083
    private const val WM_SYSCOMMAND = 0x0112

    const val HTCLIENT = 1; const val HTCAPTION = 2; const val HTLEFT = 10; const val HTRIGHT = 11
    const val HTTOP = 12; const val HTTOPLEFT = 13; const val HTTOPRIGHT = 14; const val HTBOTTOM = 15
    const val HTBOTTOMLEFT = 16; const val HTBOTTOMRIGHT = 17

    private const val DWMWA_WINDOW_CORNER_PREFERENCE = 33
    private const val DWMWCP_ROUND = 2
}
