package com.zenmerex.app.core.model

/** A chat's activity status. */
enum class ChatStatus { NeedsYou, Asleep, Working, Background, Failed, Paused, Ready, Offline, Idle }
