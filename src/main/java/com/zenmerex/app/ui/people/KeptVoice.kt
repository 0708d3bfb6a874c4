package com.zenmerex.app.ui.people

/** Один сохранённый голос. */
internal class KeptVoice(
    val path: String,
    val clip: VoiceClip?,
    val playing: Boolean,
    val onPlay: () -> Unit,
)
