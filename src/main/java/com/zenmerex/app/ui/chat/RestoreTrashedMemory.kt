package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory

/** Restore one trashed memory; returns the failure reason, or null on success. */
internal suspend fun restoreTrashedMemory(
    onRestoreMemory: suspend (ForgetMemory.Trashed, ForgetMemory.TrashedMemory) -> String?,
    trashed: ForgetMemory.Trashed,
    memory: ForgetMemory.TrashedMemory,
): String? = onRestoreMemory(trashed, memory)
