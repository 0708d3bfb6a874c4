package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.TickState

/**
 * Вид ожидающего сообщения: отметки [ticks], необязательное предупреждение [warning] и признак [calm].
 */
internal class PendingLook(val ticks: TickState, val warning: String?, val calm: Boolean)
