/*
 * Suspend action that calls takeControl on the client for the given session id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal val takeControlAction: suspend (HappierClient, String) -> Unit = { c, id -> c.takeControl(id) }
