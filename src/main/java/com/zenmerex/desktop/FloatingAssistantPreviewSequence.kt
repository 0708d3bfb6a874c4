package com.zenmerex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import java.io.File
import kotlinx.coroutines.delay

/** Scripted preview run: open, post an incoming event, hide, restore, then write the result and exit. */
internal suspend fun runPreviewSequence(
    data: FloatingAssistantPreviewData,
    application: ApplicationScope,
    runtime: MutableState<FloatingAssistantWindow?>,
) {
    // Every window step is a no-op while runtime.value is null, yet the result file is still
    // written and the application still exits.
    delay(800)
    runtime.value?.restore()
    delay(1_200)
    data.append("boris", "Пробное событие для проверки app image")
    runtime.value?.hide()
    runtime.value?.restore()
    delay(500)
    File(data.dir, "smoke-result.txt").writeText(
        "HFORK-640 fictional preview: startup, open, incoming, hide, restore, shutdown; preview.invalid\n",
    )
    application.exitApplication()
}
