package com.zenmerex.app.ui.sessions

import com.zenmerex.app.core.model.SessionInfo

/** Открывает сессию из пункта списка. */
internal class OpenSessionAction(private val onOpen: (String) -> Unit, private val s: SessionInfo) : () -> Unit { override fun invoke() = onOpen(s.id) }
