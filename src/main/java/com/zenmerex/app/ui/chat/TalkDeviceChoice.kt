package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.TalkDevices

/**
 * The talk screen's microphone and speaker, and the talk devices that
 * make the choice.
 */
class TalkDeviceChoice(
    val devices: TalkDevices,
    val input: String?,
    val output: String?,
    val setInput: (String) -> Unit,
    val setOutput: (String) -> Unit,
)
