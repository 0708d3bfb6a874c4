package com.zenmerex.app.ui.people

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Готовит фото группы из байтов make в Dispatchers.Default. Готовое фото уходит
 * в onPhoto, любая ошибка — текстом в onError.
 */
internal suspend fun CoroutineScope.chooseGroupPhoto(
    make: suspend () -> ByteArray,
    onPhoto: (HappierClient.GroupPhoto) -> Unit,
    onError: (String) -> Unit,
) {
    // make() and the GroupPhoto constructor both run on Dispatchers.Default, and a throw from
    // either becomes a failed result instead of escaping.
    val result = runCatching { withContext(Dispatchers.Default) { HappierClient.GroupPhoto(make()) } }
    result.onSuccess(onPhoto)
    // Exactly one callback fires per call.
    result.onFailure { onError(ErrorText.of(it, "Фото не получилось")) }
}
