package com.zenmerex.app.core.auth

import kotlinx.coroutines.flow.StateFlow

interface Servers {
    val list: StateFlow<List<ServerEntry>>
    /**
     * This is an id, not an entry; look it up in list to get its name and url.
     */
    val activeId: StateFlow<String>

    /** Switch which server the app talks to. */
    fun switchTo(id: String)

    /** Rename a saved server entry. */
    fun rename(id: String, name: String)

    fun addServer()
}
