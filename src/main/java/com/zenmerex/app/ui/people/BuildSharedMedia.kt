/*
 * Builds the chat's shared media from the message contents, the messages and the previous result,
 * with a callback that stops the build once the calling coroutine is cancelled.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Собирает медиа чата («фото/видео/файлы/ссылки»); отмена корутины прерывает сборку.
 */
internal suspend fun buildSharedMedia(
    msgContents: SessionMessageContents,
    mMessages: List<People.Message>,
    prev: ChatSharedMedia,
): ChatSharedMedia {
    // Captured here so the callback can check cancellation without suspending.
    val context = currentCoroutineContext()
    return ChatSharedMedia.people(msgContents, mMessages, prev) {
        // Throws CancellationException if the job was cancelled, which aborts the build.
        context.ensureActive()
    }
}
