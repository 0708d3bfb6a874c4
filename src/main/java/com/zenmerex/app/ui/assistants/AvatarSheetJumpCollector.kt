package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantAvatars

import kotlinx.coroutines.flow.FlowCollector

/** Clears the jumped-to section once the sheet scrolls away from where the jump landed. */
internal class AvatarSheetJumpCollector(
    private val jumping: MutableState<Boolean>,
    private val landed: MutableState<Int>,
    private val jumped: MutableState<AssistantAvatars.Section?>,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // Offsets during a jump, or at the landed offset, are ignored, so only a later scroll
        // clears the section.
        if (jumping.value || value == landed.value) return
        jumped.value = null
    }
}
