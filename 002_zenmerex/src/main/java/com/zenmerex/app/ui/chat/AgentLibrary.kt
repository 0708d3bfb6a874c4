package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SessionMessageContents

@Stable
class AgentLibrary {
    /** Каталог библиотеки. */
    var library by mutableStateOf<ChatSharedMedia?>(null)
    /** Тексты сообщений. */
    var contents by mutableStateOf<SessionMessageContents?>(null)
    /**
     * Observers see changes only when a new map is assigned.
     */
    var places by mutableStateOf<Map<String, Place>>(emptyMap())
    var notice by mutableStateOf<String?>(null)

    /** Счётчик обновлений. */
    var round by mutableIntStateOf(0)

    /**
     * Fields are read-only; changing a place means replacing its map entry.
     */
    class Place(val row: String, val seq: Long, val author: String)
}
