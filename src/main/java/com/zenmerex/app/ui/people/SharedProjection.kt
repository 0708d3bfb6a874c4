/*
 * Builds the shared media projection via ChatSharedMedia.people, passing the previous projection
 * and a cancellation check.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun buildSharedProjection(
    messageContents: SessionMessageContents,
    snapshotMessages: List<People.Message>,
    previous: ChatSharedMedia?,
): ChatSharedMedia {
    // coroutineContext is a suspend property, so it is read here and captured for the callback.
    val context = coroutineContext
    // The build checks for cancellation of the calling coroutine as it goes.
    return ChatSharedMedia.people(messageContents, snapshotMessages, previous) { context.ensureActive() }
}
