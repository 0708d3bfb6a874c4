/*
 * Purges a trashed batch and reports the failure reason as a string, or null on success. The
 * internal overload runs a supplied purge action and drops the batch from the trash in Compose
 * state only when that action returns null. The public overload chooses how the purge is carried
 * out.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/** Remove a purged batch from the sheet only after the purge reports no failure. */
internal suspend fun purgeTrashed(
    onPurge: suspend (ForgetMemory.Trashed) -> String?,
    sure: ForgetMemory.Trashed,
    trashState: MutableState<ForgetMemory.Trash?>,
): String? {
    val why = onPurge(sure)
    if (why == null) {
        val trash = trashState.value
        // A null trash stays null; otherwise `without` takes the purged batch out of the sheet.
        trashState.value = trash?.without(sure.batch)
    }
    return why
}

suspend fun purgeTrashed(
    client: HappierClient,
    sid: String,
    mid: String?,
    slug: String,
    t: ForgetMemory.Trashed
): String? = when {
    !t.countKnown -> "Не удалено: сколько воспоминаний удалится, сейчас не узнать — попробуйте, когда компьютер ассистента ответит"
    // Only the `error` of the result is returned, so null signals success, just as the internal
    // overload expects.
    !t.left -> client.purgeChatTrash(sid, t.batch).error
    mid == null -> "Компьютер ассистента не найден"
    else -> ForgetMemory.purgeLeft(
        client, mid, sid, t.batch, slug, t.moved?.map { it.id }
    )
}
