/*
 * Provides the desktop voice recorder for People and a Windows privacy settings opener.
 * rememberPeopleRecorder keeps one DesktopAudioRecorder and a Compose flag across recompositions,
 * and returns a remembered PeopleRecorder that reads that flag and sends failures to the latest
 * onTrouble. Leaving composition calls stopQuietly on the recorder.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.voice.DesktopAudioRecorder
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.video.RecordTrouble
import com.zenmerex.desktop.video.WindowsPrivacy

import java.io.File

@Composable
fun rememberPeopleRecorder(onTrouble: (RecordTrouble) -> Unit): PeopleRecorder {
    // Remembered, so every recomposition uses the same recorder, writing under a folder in the JVM
    // temp directory.
    val rec = remember { DesktopAudioRecorder(File(System.getProperty("java.io.tmpdir"), "ZenmeRex/people-voice").apply { mkdirs() }) }
    // `recording` is observable composition state.
    var recording by remember { mutableStateOf(false) }
    // Always the latest onTrouble, so a stale callback is never invoked.
    val trouble by rememberUpdatedState(onTrouble)
    DisposableEffect(Unit) { onDispose { rec.stopQuietly() } }
    // Built once, yet it stays current because it reads the delegated recording state and the
    // updated trouble callback.
    return remember {
        object : PeopleRecorder {
            override val recording: Boolean get() = recording
            override fun withMicrophone(begin: () -> Unit) {
                // A check, not a request.
                if (WindowsPrivacy.denied("microphone")) trouble(RecordTrouble.MicDenied)
                else begin()
            }
            override fun level() = rec.level()
            override fun start() {
                // A denied microphone is reported apart from other failures.
                runCatching {
                    rec.start()
                    // Set only after start returns without throwing, so a failed start leaves
                    // recording false.
                    recording = true
                }.onFailure { trouble(if (WindowsPrivacy.denied("microphone")) RecordTrouble.MicDenied else RecordTrouble.MicFailed) }
            }
            override fun elapsedMs() = rec.elapsedMs
            /**
             * Clears the flag, then hands back whatever file the recorder's stop returns, which
             * may be null.
             */
            override fun stop(): File? {
                recording = false
                return rec.stop()
            }
            override fun cancel() {
                recording = false
                rec.stopQuietly()
                // Cancel discards the take by deleting the recorder's file when there is one.
                rec.file?.delete()
            }
        }
    }
}

/** Opens the Windows privacy settings for the camera or the microphone; does nothing elsewhere. */
@Composable
fun rememberOpenAccessSettings(): (Boolean) -> Unit = remember {
    { camera: Boolean ->
        if (PlatformInfo.isWindows) {
            // A failure to launch explorer is swallowed, so the call then does nothing.
            runCatching {
                ProcessBuilder("explorer.exe", if (camera) "ms-settings:privacy-webcam" else "ms-settings:privacy-microphone").start()
            }
        }
    }
}
