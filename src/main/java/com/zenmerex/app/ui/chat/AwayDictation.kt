package com.zenmerex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Tracks dictation that is running while its chat's session isn't shown.
 *
 * Each chat registers the [Dictator] that dictates into it (and a way to read its current session). Whoever
 * shows a chat's session claims it with [show], passing an opaque [Away.host] object that is handed back
 * with the away dictation.
 */
class AwayDictation(scope: CoroutineScope) {
    /** A chat that can dictate, plus how to learn which session it's showing right now. */
    class Chat(
        val dictator: Dictator,
        // A function, not a snapshot: it is read each time the current session is asked for.
        private val session: () -> String?,
    ) {
        /** The session this chat is showing right now, if any. */
        val sessionId: String? get() = session()
    }

    /** The dictation that's running but off-screen: which [chat], the host object, and whether it's recording. */
    data class Away(val chat: Chat, val host: Any?, val recording: Boolean)

    private val chats = MutableStateFlow<List<Chat>>(emptyList())

    // The chats whose session is visible right now, each counted, so one claim being taken back doesn't
    // clear another that is still active.
    private val shown = MutableStateFlow<Map<Dictator, Pair<Int, Any?>>>(emptyMap())

    /**
     * The away dictation, if any — the first chat that's dictating (recording, or transcribing with the
     * send-after flag set) whose dictator has no active [show] claim.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val away = combine(chats.flatMapLatest { list ->
        if (list.isEmpty()) {
            // combine over an empty list never emits, so this emits an empty list and lets the
            // outer combine still produce null.
            flowOf(emptyList())
        } else {
            // Keeps registration order, so the earliest watched chat wins when several are away.
            combine(list.map { chat -> chat.dictator.state.map { chat to it } }) { it.toList() }
        }
    }, shown) { dictations, shown ->
        dictations
            .firstNotNullOfOrNull { (chat, state) ->
                val awayNow = state is Dictation.Recording || (state is Dictation.Transcribing && state.sendAfter)
                // A dictator counts as away only while its claim count is zero. Any active show()
                // claim hides it.
                if (!awayNow || (shown[chat.dictator]?.first ?: 0) > 0) return@firstNotNullOfOrNull null
                Away(chat, shown[chat.dictator]?.second, recording = state is Dictation.Recording)
            }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** Registers [dictator] for its chat, once per dictator. */
    fun watch(dictator: Dictator, session: () -> String?) {
        // Dictators are compared by identity. A repeat watch keeps the first session function.
        chats.update { list -> if (list.any { it.dictator === dictator }) list else list + Chat(dictator, session) }
    }

    /** This chat's session is on screen; the returned token takes the claim back off. */
    fun show(dictator: Dictator, host: Any?): () -> Unit {
        shown.update { map ->
            val existing = map[dictator]
            // The newest show() replaces the host while the count keeps earlier claims.
            map + (dictator to ((existing?.first ?: 0) + 1 to host))
        }
        // Releasing lowers the count but keeps the entry and its host, so a later away dictation
        // still carries the last host shown. Counts stop at zero, so extra calls can't go
        // negative.
        return { shown.update { map -> map[dictator]?.let { (n, h) -> map + (dictator to ((n - 1).coerceAtLeast(0) to h)) } ?: map } }
    }
}
