package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds

/** Возвращает имя отправителя удержанного сообщения по текущим сессиям. */
internal class SenderNameLookup(private val sessions: State<Map<String, SessionInfo>>) : (PeerHolds.Hold) -> String { override fun invoke(h: PeerHolds.Hold): String = PeerHolds.senderName(h, sessions.value) }
