/*
 * Builds a deferred call that turns subagents on or off for a session id.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.sync.HappierClient

internal fun subagentsAction(on: Boolean): suspend (HappierClient, String) -> Unit =
    { c, id -> c.setSubagents(id, on) }
