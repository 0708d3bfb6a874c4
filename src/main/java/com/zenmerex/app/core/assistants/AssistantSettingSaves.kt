package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import java.time.LocalTime

/** Stores the sleep start [start]; returns the error text, or null once it is saved. */
suspend fun AssistantSleepTime.save(client: HappierClient, start: LocalTime): String? =
    runCatching { client.setAssistantSleepTime(start) }.exceptionOrNull()?.let { ErrorText.of(it, "нет связи с сервером") }

/** Turns the browser of assistant [key] on or off; returns the error text, or null once it is saved. */
suspend fun AssistantBrowser.save(client: HappierClient, key: String, on: Boolean): String? =
    runCatching { client.setAssistantBrowser(key, on) }.exceptionOrNull()?.let { ErrorText.of(it, "нет связи с сервером") }
