/*
 * Wraps HappierClient.setReadState as a read callback. The Long argument is ignored.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.sync.HappierClient

private fun markReadAction(client: HappierClient): suspend (String, Long) -> Unit = { id, _ ->
    client.setReadState(id, true)
}
