package com.zenmerex.app.notify

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.sync.HappierClient

// The message a reply points at. Try the current people row first, then fetch the row by its
// own seq — `after` is an exclusive edge, so `seq - 1` starts exactly at it. Matched by id OR
// localId because either one may be null.
internal suspend fun HappierClient.findReplyTarget(sid: String, r: ReplyRef): RawMessage? {
    // A hit by id returns at once and skips the seq fetch.
    r.id?.let { id -> currentPeopleRow(sid, id)?.let { return it } }
    // Once a seq exists, only those fetched rows decide; no match yields null.
    r.seq?.let { s ->
        return fetchRows(sid, after = s - 1, limit = 3).first
            .firstOrNull { (r.id != null && it.id == r.id) || (r.localId != null && it.localId == r.localId) }
    }
    return null
}
