/*
 * Holds the single phone-side Host that cards act through and read per-request state from; when it
 * is null, cards only inform. The Host's deviceId, local and notes have the same types as the
 * deviceId, local and note inputs of PhoneActionCards.card, and run, undo and decline each take
 * the session id along with the request.
 */
package com.zenmerex.app.core.phone

import kotlinx.coroutines.flow.StateFlow

/** Where the phone actions of the chats are run: the phone's own host, or none on a computer. */
object PhoneActionHub {
    /** The phone side: what it is doing with each request, and the verbs a card offers. */
    interface Host {
        /** This phone's id, to tell its own results from another device's. */
        val deviceId: String?
        /** Each request's local state, by request id. */
        val local: StateFlow<Map<String, PhoneLocal>>
        /** What the phone is busy with, by request id. */
        val notes: StateFlow<Map<String, PhoneNote>>
        /** The user's own name for what an [PhoneActions.Action.OpenApp] opens. */
        fun label(request: PhoneActions.Request): String?
        fun run(sessionId: String, request: PhoneActions.Request)
        fun undo(sessionId: String, request: PhoneActions.Request)
        fun decline(sessionId: String, request: PhoneActions.Request)
    }

    /** Set by the phone that can act; null where nothing can, and the cards only tell. */
    @Volatile
    var host: Host? = null
}
