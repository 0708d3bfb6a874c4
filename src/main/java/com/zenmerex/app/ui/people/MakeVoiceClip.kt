package com.zenmerex.app.ui.people

import java.io.File

/** Превращает записанный файл в голосовую заметку. */
internal suspend fun makeVoiceClip(file: File): VoiceClip? = VoiceMaker.make(file)
