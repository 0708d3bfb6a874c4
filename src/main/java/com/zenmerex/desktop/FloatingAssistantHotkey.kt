/*
 * Registers a system-wide hotkey on its own daemon thread and runs a Windows message loop there.
 * RegisterHotKey with a null window posts WM_HOTKEY to the queue of the thread that registered it.
 * onReady is called once with the registration result, and onOpen is called once per matching
 * hotkey message; both are invoked on the Swing event thread and skipped after close. close posts
 * WM_QUIT to end GetMessage and waits up to one second, and the hotkey is unregistered when the
 * loop ends.
 */
package com.zenmerex.desktop

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinUser
import javax.swing.SwingUtilities

/** Глобальный хоткей плавающего ассистента, зарегистрированный через собственный поток сообщений Windows. */
class FloatingAssistantHotkey(
    private val onOpen: () -> Unit,
    private val onReady: (Boolean) -> Unit,
    private val chord: FloatingHotkeyChord = FloatingHotkeyChord.OPEN,
    private val id: Int = DEFAULT_ID,
) : AutoCloseable {
    @Volatile
    private var threadId = 0

    @Volatile
    private var closed = false
    private val thread = Thread {
        // When problem(null) returns non-null, the chord is reported as not ready and nothing is
        // registered. With DEFAULT_ID, the OPEN chord skips this check.
        if ((id != DEFAULT_ID && chord.problem(null) != null) || (id == DEFAULT_ID && chord != FloatingHotkeyChord.OPEN && chord.problem(null) != null)) {
            SwingUtilities.invokeLater { if (!closed) onReady(false) }
            return@Thread
        }
        val api = User32.INSTANCE
        // This is stored for close. If close runs before it is set, the closed check before the
        // loop keeps the loop from starting.
        threadId = Kernel32.INSTANCE.GetCurrentThreadId()
        val msg = WinUser.MSG()
        // Первый PeekMessage просто провоцирует очередь сообщений (контракт Windows для RegisterHotKey/PostThreadMessage), а не читает что-то настоящее.
        api.PeekMessage(msg, null, 0, 0, 0)
        // MOD_NOREPEAT stops a held chord from firing again and again.
        val registered = api.RegisterHotKey(null, id, MOD_NOREPEAT or chord.modifiers, chord.key)
        SwingUtilities.invokeLater { if (!closed) onReady(registered) }
        try {
            // GetMessage returns 0 for WM_QUIT and -1 on error. Either one ends the sequence, and
            // the finally block then unregisters the hotkey.
            if (registered && !closed) generateSequence { api.GetMessage(msg, null, 0, 0).takeIf { it > 0 }?.let { msg } }
                .forEach { message ->
                    if (message.message == WM_HOTKEY && message.wParam.toInt() == id && !closed) {
                        SwingUtilities.invokeLater { if (!closed) onOpen() }
                    }
                }
        } finally {
            if (registered) api.UnregisterHotKey(null, id)
        }
    }.apply { isDaemon = true; name = "floating-assistant-hotkey"; start() }

    override fun close() {
        closed = true
        if (threadId != 0) User32.INSTANCE.PostThreadMessage(threadId, WM_QUIT, null, null)
        // The join is skipped on the hotkey thread itself, which would otherwise wait on itself.
        if (Thread.currentThread() !== thread) thread.join(1_000)
    }

    private companion object {
        const val WM_HOTKEY = 0x0312; const val MOD_NOREPEAT = 0x4000; const val WM_QUIT = 0x0012; const val DEFAULT_ID = 1600
    }
}
