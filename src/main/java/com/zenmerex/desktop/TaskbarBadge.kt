/*
 * Shows a number over the app's taskbar button on Windows. Every call is queued onto one daemon
 * executor thread, which initializes COM there, creates the ITaskbarList3 object and owns the
 * taskbar, icon and shown fields, so they need no locking. For a positive count, badge draws a red
 * disc and icoBytes packs it into an ICO file. LoadImage turns that file into the HICON that
 * SetOverlayIcon needs.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference
import java.awt.Color
import java.awt.Font
import java.awt.Window
import java.awt.image.BufferedImage
import java.awt.RenderingHints
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Badge на кнопке панели задач (ITaskbarList3::SetOverlayIcon) — число поверх иконки.
 *  COM работает на отдельном потоке — один CoInitializeEx, один экземпляр. No-op off-Windows. */
internal object TaskbarBadge {
    // Обёртка COM-интерфейса ITaskbarList3 через vtable: HrInit — слот 3, SetOverlayIcon — слот 18.
    private class TaskbarList3(p: Pointer) : Unknown(p) {
        /**
         * Calls go by vtable slot, with the interface pointer passed first as the implicit this
         * argument.
         */
        fun hrInit(): WinNT.HRESULT = _invokeNativeObject(3, arrayOf<Any>(pointer), WinNT.HRESULT::class.java) as WinNT.HRESULT

        fun setOverlayIcon(hwnd: WinDef.HWND, icon: WinDef.HICON?, description: WString?): WinNT.HRESULT =
            _invokeNativeObject(18, arrayOf<Any?>(pointer, hwnd, icon, description), WinNT.HRESULT::class.java) as WinNT.HRESULT
    }

    private val thread = Executors.newSingleThreadExecutor { r ->
        Thread(r, "taskbar-badge").also { it.isDaemon = true }
    }
    private var taskbar: TaskbarList3? = null
    private var icon: WinDef.HICON? = null
    /**
     * -1 marks that no badge is confirmed, so the first set with any count from 0 up reaches COM.
     */
    private var shown: Int = -1

    private fun taskbar(): TaskbarList3? {
        taskbar?.let { return it }
        Ole32.INSTANCE.CoInitializeEx(null, 2) // COINIT_APARTMENTTHREADED
        val out = PointerByReference()
        val hr = Ole32.INSTANCE.CoCreateInstance(
            Guid.GUID.fromString("{56FDF344-FD6D-11d0-958A-006097C9A090}"), null, 1, // CLSCTX_INPROC_SERVER
            Guid.GUID.fromString("{EA1AFB91-9E28-4B86-90E9-9E9F8A5EEFAF}"), out,
        )
        // Any non-zero HRESULT, positive success codes included, counts as failure; taskbar stays
        // null, so the next set tries again.
        if (hr.toInt() != 0) {
            AppLog.w("Taskbar", "ITaskbarList3 not created: 0x${Integer.toHexString(hr.toInt())}")
            return null
        }
        // The object is cached only if HrInit returns 0. Otherwise it is still used for this call
        // and creation is repeated next time.
        return TaskbarList3(out.value).also { if (it.hrInit().toInt() == 0) taskbar = it }
    }

    fun set(window: Window, count: Int) {
        if (!PlatformInfo.isWindows) return
        thread.execute {
            runCatching {
                // shown changes only after an update completes, so a failed attempt is retried by
                // the next call with the same count.
                if (count == shown) return@execute // то же число — COM повторно не трогаем
                // A window with no native peer yet has no HWND, so nothing happens.
                val ptr = Native.getComponentPointer(window) ?: return@execute
                val tb = taskbar() ?: return@execute
                val previous = icon
                if (count <= 0) {
                    tb.setOverlayIcon(WinDef.HWND(ptr), null, null)
                    icon = null
                } else {
                    // SetOverlayIcon принимает только HICON: рисуем badge размером маленькой иконки в .ico и грузим его из файла
                    val size = User32.INSTANCE.GetSystemMetrics(49).coerceAtLeast(16) // SM_CXSMICON
                    val file = File(DesktopPaths.cacheDir, "badge.ico").apply { writeBytes(icoBytes(badge(count, size))) }
                    // If loading fails, the old overlay, icon and shown all stay as they were.
                    val handle = User32.INSTANCE.LoadImage(null, file.path, 1, size, size, 16) ?: return@execute // IMAGE_ICON, LR_LOADFROMFILE
                    val next = WinDef.HICON(handle.pointer)
                    tb.setOverlayIcon(WinDef.HWND(ptr), next, WString("Ждут внимания: $count"))
                    icon = next
                }
                // прошлую иконку освобождаем только после того, как её заменила новая
                previous?.let { User32.INSTANCE.DestroyIcon(it) }
                shown = count
            }.onFailure { AppLog.w("Taskbar", "badge not set", it) }
        }
    }

    /**
     * Queued on the same thread, so it runs after any set calls made before it.
     */
    fun reset() { thread.execute { shown = -1 } } // следующий set перерисует badge

    /** Диагностика: коды CoCreateInstance, HrInit и SetOverlayIcon; null вне Windows. */
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    internal fun selfTest(): String? {
        if (!PlatformInfo.isWindows) return null
        // Runs on the badge thread so COM uses that thread's apartment. The caller blocks for up
        // to 10 seconds, and a timeout surfaces as TimeoutException.
        return thread.submit(Callable {
            Ole32.INSTANCE.CoInitializeEx(null, 2) // COINIT_APARTMENTTHREADED
            val out = PointerByReference()
            val create = Ole32.INSTANCE.CoCreateInstance(
                Guid.GUID.fromString("{56FDF344-FD6D-11d0-958A-006097C9A090}"), null, 1, // CLSCTX_INPROC_SERVER
                Guid.GUID.fromString("{EA1AFB91-9E28-4B86-90E9-9E9F8A5EEFAF}"), out,
            ).toInt()
            if (create != 0) "create=0x${Integer.toHexString(create)}" else {
                val tb = TaskbarList3(out.value)
                "create=0 init=0x${Integer.toHexString(tb.hrInit().toInt())} overlay=0x${Integer.toHexString(tb.setOverlayIcon(WinDef.HWND(Pointer.NULL), null, null).toInt())}"
            }
        }).get(10, TimeUnit.SECONDS)
    }

    /** Красный круг с белым жирным числом; >9 → «9+». */
    private fun badge(count: Int, size: Int): BufferedImage {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(0xE5, 0x39, 0x35)
        g.fillOval(0, 0, size, size)
        val text = if (count > 9) "9+" else "$count"
        g.color = Color.WHITE
        // At size 16, one digit gets an 11-point font and "9+" gets 8, because 16×0.7 and 16×0.55
        // are truncated.
        g.font = Font("Segoe UI", Font.BOLD, (size * if (text.length > 1) 0.55 else 0.7).toInt())
        val m = g.fontMetrics
        // Centers the text. x splits the free width evenly, and y puts the line box in the middle,
        // then adds ascent to reach the baseline.
        g.drawString(text, (size - m.stringWidth(text)) / 2f, (size - m.height) / 2f + m.ascent)
        g.dispose()
        return img
    }

    /** ICO из 32-bit ARGB: одна запись с DIB bottom-up, высота в заголовке 2× (учитывает AND-маску;
     *  сама маска нулевая — прозрачность уже в alpha-канале). */
    internal fun icoBytes(img: BufferedImage): ByteArray {
        val w = img.width; val h = img.height
        // AND-mask rows hold 1 bit per pixel, padded to 4 bytes; width 16 gives 4 bytes per row.
        val rowMask = (w + 31) / 32 * 4
        // For 16×16 this is 40 + 1024 + 64 = 1128. The extra 22 bytes are the 6-byte ICONDIR and
        // one 16-byte directory entry.
        val dib = 40 + w * h * 4 + rowMask * h
        val b = ByteBuffer.allocate(22 + dib).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(0).putShort(1).putShort(1)
        // In a directory entry, a size byte of 0 means 256.
        b.put((if (w >= 256) 0 else w).toByte()).put((if (h >= 256) 0 else h).toByte()).put(0).put(0)
        b.putShort(1).putShort(32).putInt(dib).putInt(22)
        // BITMAPINFOHEADER: 40-byte size, width, doubled height, one plane, 32 bits, no
        // compression.
        b.putInt(40).putInt(w).putInt(h * 2).putShort(1).putShort(32).putInt(0)
        b.putInt(w * h * 4 + rowMask * h).putInt(0).putInt(0).putInt(0).putInt(0)
        // Rows go bottom-up, and each pixel is stored as B, G, R, A. The mask bytes after them
        // stay zero from allocate.
        for (y in h - 1 downTo 0) for (x in 0 until w) {
            val argb = img.getRGB(x, y)
            b.put((argb and 0xFF).toByte()).put((argb shr 8 and 0xFF).toByte())
                .put((argb shr 16 and 0xFF).toByte()).put((argb ushr 24).toByte())
        }
        return b.array()
    }
}
