package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory

/** Restore one whole batch; returns the failure reason, or null on success. */
internal suspend fun restoreTrashed(
    onRestore: suspend (ForgetMemory.Trashed) -> String?,
    trashed: ForgetMemory.Trashed,
): String? = onRestore(trashed)
