/*
 * Suspend action that passes a session id to autoArchive.stopAndArchive on the given client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal val stopArchiveAction: suspend (HappierClient, String) -> Unit = { c, id -> c.autoArchive.stopAndArchive(id) }
