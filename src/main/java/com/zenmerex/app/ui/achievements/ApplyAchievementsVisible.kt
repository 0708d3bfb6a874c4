package com.zenmerex.app.ui.achievements

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Меняет видимость достижений в профиле; при сбое пишет в лог и показывает ошибку. */
internal suspend fun applyAchievementsVisible(
    client: HappierClient,
    on: Boolean,
    visibilityError: MutableState<String?>,
) {
    // A failure leaves visibility unchanged and sets the error text. Success does not clear an
    // earlier error.
    runCatching { client.setAchievementsVisible(on) }.onFailure { e ->
        AppLog.w("Achievements", "«Видно в профиле» not changed", e)
        visibilityError.value = ErrorText.of(e, "Не получилось — проверьте подключение и попробуйте ещё раз")
    }
}
