package com.zenmerex.app.core.player

import com.zenmerex.app.core.contracts.ChatRef

/**
 * Идентичность воспроизведения: источник и ревизия (ключ кэша).
 */
class PlaybackIdentity(internal val source: ChatRef?, internal val revision: String)
