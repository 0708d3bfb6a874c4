package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.Haptics

object ComposerKt {
    // Animated send controls: the send button, whose long press opens a menu of further send options.
    @JvmStatic
    @Composable
    private fun AnimatedVisibilityScope.sendControls(
        canSend: Boolean,
        haptic: HapticFeedback,
        onExpandedChange: (Boolean) -> Unit,
        controller: ChatController,
        starting: State<String?>,
        sendMenu: MutableState<Boolean>,
        usageResetAt: Long?,
        haptics: Haptics,
        scheduleOpen: MutableState<Boolean>
    ) {
        Box(
            modifier = (Modifier.padding(top = 2.dp)),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false
        ) {
            // The button shows as busy while starting holds a value and goes back to normal once
            // it is null.
            ComposerKt.SendButton(
                enabled = canSend,
                busy = starting.value != null,
                onLongClick = remember(haptic) {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        // Long press gives haptic feedback and opens the send menu instead of
                        // sending. Remembered on haptic only, so the lambda is rebuilt only when
                        // haptic changes.
                        sendMenu.value = true
                    }
                },
                onClick = remember(controller, onExpandedChange) {
                    {
                        // Sends first, then asks the parent to collapse the composer.
                        controller.send()
                        onExpandedChange(false)
                    }
                }
            )
            DropdownMenu(
                sendMenu.value,
                remember {
                    {
                        // Remembered with no keys, so one dismiss lambda is created and reused on
                        // every recomposition.
                        sendMenu.value = false
                    }
                }
            ) {
                dropdownMenuItems(controller, usageResetAt, onExpandedChange, haptics, sendMenu, scheduleOpen)
            }
        }
    }
}
