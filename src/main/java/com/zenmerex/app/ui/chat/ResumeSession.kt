/*
 * Asks the client to resume the session with this id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun resumeSession(c: HappierClient, id: String) { c.resumeSession(id) }
