package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/**
 * Roll the session back via HappierClient.rollback; a negative seq passes no target.
 */
suspend fun HappierClient.rollbackTo(sid: String, seq: Long) {
    // Any negative seq, e.g. -1, becomes null; 0 stays a real target.
    rollback(sid, seq.takeIf { it >= 0L })
}
