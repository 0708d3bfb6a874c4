package com.zenmerex.app.notify

/** An assistant voice: its name and optional pack. */
data class AssistantVoice(val name: String, val pack: String?)
