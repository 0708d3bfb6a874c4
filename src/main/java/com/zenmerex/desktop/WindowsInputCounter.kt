package com.zenmerex.desktop

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * The stage and Win32 code carried by a RawInputFailure win over the caller's stage. Other
 * failures report win32=none.
 */
internal fun rawInputDiagnostic(stage: String, failure: Throwable): String {
    val raw = failure as? RawInputFailure
    return "Raw Input stage=${raw?.stage ?: stage} win32=${raw?.code ?: "none"} exception=${failure::class.java.simpleName}"
}

/** A Raw Input call failed at [stage] with the Win32 error [code]. */
internal class RawInputFailure(val stage: String, val code: Int) : Exception("Raw Input $stage failed: $code")

/**
 * Counts mouse clicks and key presses on the whole desktop through Win32 Raw Input: a
 * message-only window takes mouse and keyboard input even in the background (RIDEV_INPUTSINK).
 * Only the counts leave it, once a second through [count]; [status] tells why counting stopped.
 * A held key counts once, not once per auto-repeat.
 */
internal class WindowsInputCounter(
    private val count: (InputCounts) -> Unit,
    private val status: (String) -> Unit,
) : AutoCloseable {
    private val mouse = AtomicLong()
    private val keys = AtomicLong()
    private val down = HashSet<Int>()
    @Volatile private var hwnd: WinDef.HWND? = null
    @Volatile private var closed = false
    private val proc = WinUser.WindowProc { h, msg, wParam, lParam -> handle(h, msg, wParam, lParam) }
    private val sampler = Executors.newSingleThreadScheduledExecutor { Thread(it, "input-counter-sample").apply { isDaemon = true } }

    init {
        Thread(::loop, "input-counter").apply { isDaemon = true }.start()
        sampler.scheduleAtFixedRate(::sample, 1, 1, TimeUnit.SECONDS)
    }

    private fun sample() {
        val c = InputCounts(mouse.getAndSet(0), keys.getAndSet(0))
        if (c.mouse != 0L || c.keys != 0L) count(c)
    }

    private fun loop() {
        var stage = "window"
        try {
            val user32 = User32.INSTANCE
            val instance = Kernel32.INSTANCE.GetModuleHandle(null)
            val name = "ZenmeRexInputCounter${System.nanoTime()}"
            val wc = WinUser.WNDCLASSEX().apply {
                hInstance = instance
                lpfnWndProc = proc
                lpszClassName = name
            }
            if (user32.RegisterClassEx(wc) == null) throw RawInputFailure("class", Kernel32.INSTANCE.GetLastError())
            val h = user32.CreateWindowEx(0, name, "", 0, 0, 0, 0, 0, HWND_MESSAGE, null, instance, null)
                ?: throw RawInputFailure(stage, Kernel32.INSTANCE.GetLastError())
            hwnd = h
            stage = "register"
            val devices = RawInputDevice().toArray(2).map { it as RawInputDevice }
            devices[0].set(USAGE_MOUSE, h)
            devices[1].set(USAGE_KEYBOARD, h)
            if (!RawInput.INSTANCE.RegisterRawInputDevices(devices.toTypedArray(), 2, devices[0].size()))
                throw RawInputFailure(stage, Kernel32.INSTANCE.GetLastError())
            if (closed) user32.PostMessage(h, WinUser.WM_CLOSE, null, null)
            stage = "loop"
            val msg = WinUser.MSG()
            while (user32.GetMessage(msg, null, 0, 0) > 0) {
                user32.TranslateMessage(msg)
                user32.DispatchMessage(msg)
            }
            user32.UnregisterClass(name, instance)
        } catch (e: Throwable) {
            if (!closed) status(rawInputDiagnostic(stage, e))
        }
    }

    private fun handle(h: WinDef.HWND, msg: Int, wParam: WinDef.WPARAM?, lParam: WinDef.LPARAM?): WinDef.LRESULT {
        val user32 = User32.INSTANCE
        when (msg) {
            WM_INPUT -> lParam?.let { read(Pointer(it.toLong())) }
            WinUser.WM_CLOSE -> { user32.DestroyWindow(h); return WinDef.LRESULT(0) }
            WinUser.WM_DESTROY -> { user32.PostQuitMessage(0); return WinDef.LRESULT(0) }
        }
        return user32.DefWindowProc(h, msg, wParam, lParam)
    }

    /** Counts one WM_INPUT: a button going down, or a key going down that was up. */
    private fun read(input: Pointer) {
        val header = 8 + 2 * Native.POINTER_SIZE
        val size = IntByReference()
        if (RawInput.INSTANCE.GetRawInputData(input, RID_INPUT, null, size, header) != 0 || size.value <= header) return
        val data = Memory(size.value.toLong())
        if (RawInput.INSTANCE.GetRawInputData(input, RID_INPUT, data, size, header) <= 0) return
        when (data.getInt(0)) {
            RIM_TYPEMOUSE -> {
                val flags = data.getShort(header + 4L).toInt() and 0xFFFF
                mouse.addAndGet(MOUSE_DOWNS.count { flags and it != 0 }.toLong())
            }
            RIM_TYPEKEYBOARD -> {
                val up = data.getShort(header + 2L).toInt() and RI_KEY_BREAK != 0
                val vkey = data.getShort(header + 6L).toInt() and 0xFFFF
                if (up) down.remove(vkey) else if (down.add(vkey)) keys.incrementAndGet()
            }
        }
    }

    override fun close() {
        closed = true
        sampler.shutdown()
        sample()
        hwnd?.let { User32.INSTANCE.PostMessage(it, WinUser.WM_CLOSE, null, null) }
    }

    @Structure.FieldOrder("usUsagePage", "usUsage", "dwFlags", "hwndTarget")
    class RawInputDevice : Structure() {
        @JvmField var usUsagePage: Short = 0
        @JvmField var usUsage: Short = 0
        @JvmField var dwFlags: Int = 0
        @JvmField var hwndTarget: WinDef.HWND? = null

        fun set(usage: Int, target: WinDef.HWND) {
            usUsagePage = 1
            usUsage = usage.toShort()
            dwFlags = RIDEV_INPUTSINK
            hwndTarget = target
        }
    }

    private interface RawInput : StdCallLibrary {
        fun RegisterRawInputDevices(devices: Array<RawInputDevice>, count: Int, size: Int): Boolean
        fun GetRawInputData(input: Pointer, command: Int, data: Pointer?, size: IntByReference, headerSize: Int): Int

        companion object {
            val INSTANCE: RawInput = Native.load("user32", RawInput::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private companion object {
        const val WM_INPUT = 0x00FF
        const val RID_INPUT = 0x10000003
        const val RIM_TYPEMOUSE = 0
        const val RIM_TYPEKEYBOARD = 1
        const val RIDEV_INPUTSINK = 0x00000100
        const val RI_KEY_BREAK = 1
        const val USAGE_MOUSE = 2
        const val USAGE_KEYBOARD = 6
        /** Left, right, middle, 4th and 5th button down. */
        val MOUSE_DOWNS = listOf(0x0001, 0x0004, 0x0010, 0x0040, 0x0100)
        val HWND_MESSAGE = WinDef.HWND(Pointer.createConstant(-3))
    }
}
