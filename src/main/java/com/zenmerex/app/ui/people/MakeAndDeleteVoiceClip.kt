package com.zenmerex.app.ui.people

import java.io.File

/**
 * Конвертирует записанный файл в голосовую заметку и затем удаляет сам файл.
 */
internal suspend fun makeAndDeleteVoiceClip(f: File): VoiceClip? {
    val clip = VoiceMaker.make(f)
    // Deleted only after make returns, so a throwing make keeps the file.
    f.delete()
    return clip
}
