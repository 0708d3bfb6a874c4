package com.zenmerex.desktop

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayerCommand
import com.zenmerex.app.platform.PlatformInfo
import com.sun.jna.Native
import java.awt.Window
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Windows system media transport controls for the desktop player. It drives [Smtc] for the window
 * handle on its own single thread, forwards button and seek requests back to [NowPlaying], and
 * pushes the current playback state unless it is hidden from the system.
 */
internal class WindowsMediaControls private constructor(window: Window) : AutoCloseable {

    /**
     * Smtc is opened, updated and closed only on this one thread. Being a daemon, the thread does
     * not keep the JVM alive.
     */
    private val thread = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "media-controls").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + thread)
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val hwnd = Native.getWindowPointer(window)
    private val watching = scope.launch {
        val bridge = Smtc(hwnd) { command, seekMillis ->
            if (seekMillis != null) {
                // Seek callbacks hand their follow-up action to the main scope instead of running
                // it on the media-controls thread.
                NowPlaying.dispatchSystemSeek(seekMillis) { action ->
                    main.launch { action() }
                }
            } else {
                // Read here, on the media-controls thread, and compared again on main, so the
                // command is dropped if the account changed before it runs.
                val account = NowPlaying.state.value?.item?.source?.account
                main.launch {
                    // Drop the command if playback moved to another account in the meantime.
                    if (NowPlaying.state.value?.item?.source?.account == account) command?.let(NowPlaying::command)
                }
            }
        }
        try {
            bridge.open()
            // While playback is hidden from the system, the bridge receives null instead of the
            // state.
            combine(NowPlaying.state, NowPlaying.systemHidden()) { state, hidden -> state to hidden }
                .collect { (state, hidden) -> bridge.update(state.takeUnless { hidden }) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            AppLog.w("Player", "Windows media controls unavailable", error)
        } finally {
            // Runs whether open fails, collection fails or the job is cancelled.
            bridge.close()
        }
    }

    override fun close() {
        main.cancel()
        watching.cancel()
        // The thread is shut down only after the finally block has closed the bridge on it.
        watching.invokeOnCompletion {
            scope.cancel()
            thread.close()
        }
    }

    companion object {
        fun attach(window: Window?): WindowsMediaControls? {
            if (
                !PlatformInfo.isWindows ||
                window == null ||
                !window.isDisplayable
            ) return null
            // Any failure while constructing yields null instead of an exception.
            return runCatching { WindowsMediaControls(window) }.getOrNull()
        }
    }
}

// Button values as defined by SystemMediaTransportControlsButton.
internal fun windowsPlayerCommand(button: Int): PlayerCommand? = when (button) {
    0 -> PlayerCommand.Play
    1 -> PlayerCommand.Pause
    2 -> PlayerCommand.Stop
    6 -> PlayerCommand.Next
    7 -> PlayerCommand.Previous
    else -> null
}
