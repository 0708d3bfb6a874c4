package com.zenmerex.desktop

import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.first

/** Ждёт подключения к серверу. */
class RunAwaitConnection(private val client: HappierClient) {
    /** Ждёт [ConnState.Connected] и возвращает его. */
    suspend fun await(): ConnState =
        client.connection.first { it == ConnState.Connected }
}
