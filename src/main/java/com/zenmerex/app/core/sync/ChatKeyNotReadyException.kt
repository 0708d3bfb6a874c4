package com.zenmerex.app.core.sync

/** The chat's data key is not known or not opened yet, so its content can't be sealed or read; a retry may work. */
class ChatKeyNotReadyException(val sessionId: String) : IllegalStateException("the key of chat $sessionId is not ready")
