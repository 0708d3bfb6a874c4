package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.sync.HappierClient

/** يحدّث المجدول للجلسة الحالية حين توجد أزرار على الرسائل؛ الأخطاء تُتجاهل. */
suspend fun refreshButtons(
    buttonsByRow: Map<String, List<MessageButton>>,
    sessionIdDelegate: State<String?>,
    client: HappierClient,
) {
    val sid = sessionIdDelegate.value ?: return
    // Refreshed only while some message has buttons; a failure is silently dropped.
    if (buttonsByRow.isNotEmpty()) runCatching { client.refreshScheduled(sid) }
}
