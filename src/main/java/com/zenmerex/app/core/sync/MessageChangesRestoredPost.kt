/*
 * Posts a restored batch to a session's message changes and returns the listed changes; preview
 * mode answers from previewRestored without any request.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.people.MessageChanges

suspend fun HappierClient.postRestoredMessageChanges(context: String, batch: String?): List<MessageChanges.Change> =
    if (isPreview()) {
        previewRestored(context, batch)
    } else {
        // Unlike the purged post, batch here may be null and goes to jsonOf unchanged.
        val body = post(
            "/v1/zenmerex/sessions/$context/message-changes",
            jsonOf("kind" to "restored", "batch" to batch),
        )
        // Unparseable entries are skipped; a null from getArr yields an empty list.
        getArr(get(body, "changes"))?.mapNotNull { MessageChanges.parseChange(it) } ?: emptyList()
    }
