package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.SttConfig

class SpeechServerPageSttUrlAction(
    private val cfg: SttConfig,
    private val prefs: AppPrefs,
    private val accountStt: SttConfig?,
    private val sttUrl: MutableState<String>,
    private val sttKey: MutableState<String>,
    private val testResult: MutableState<String?>,
    private val checkNow: MutableState<Int>,
) {
    suspend operator fun invoke(v: String) {
        // A blank address stands for the account's server, or the default one.
        val effective =
            v.ifBlank {
                accountStt?.baseUrl ?: "https://speech.example/stt/v1"
            }
        // Only origins are compared, so a path edit on the same server keeps the key. The
        // effective address serves this comparison only; the raw value, blank included, is saved.
        val moved = SttConfig.origin(effective) != SttConfig.origin(cfg.baseUrl)
        prefs.sttBaseUrl = v
        sttUrl.value = v

        // Switching to another server drops the key saved for the previous one.
        if (moved && sttKey.value.isNotBlank()) {
            prefs.sttApiKey = ""
            sttKey.value = ""
            testResult.value =
                "Новый сервер: ключ прежнего убран — введите ключ этого сервера"
        } else if (!moved) {
            // Same server: bumping the counter re-checks with the kept key.
            checkNow.value++
        } else {
            // New server and no key: the old result no longer applies.
            testResult.value = null
        }
    }
}
