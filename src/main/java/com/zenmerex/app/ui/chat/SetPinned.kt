package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.sync.HappierClient

/** Закрепление (тоггл). */
suspend fun setPinned(c: HappierClient, id: String, pins: State<Map<String, Long>>) =
    c.setPinned(id, !pins.value.containsKey(id))
