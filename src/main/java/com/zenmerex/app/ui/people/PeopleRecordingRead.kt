/*
 * Turns a recorded file into a voice clip through VoiceMaker; returns null when VoiceMaker does.
 */
package com.zenmerex.app.ui.people

import kotlinx.coroutines.CoroutineScope
import java.io.File

private class PeopleRecordingRead(private val f: File) : suspend (CoroutineScope) -> VoiceClip? {
    override suspend fun invoke(scope: CoroutineScope): VoiceClip? = VoiceMaker.make(f)
}
