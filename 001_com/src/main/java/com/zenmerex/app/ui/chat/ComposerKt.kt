package com.zenmerex.app.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.DropdownMenu

// A round microphone button that opens a speech-model menu on secondary click
// and long press, and loads the model list while the menu is open.
@Composable
private fun MicButton(controller: ChatController, onMic: () -> Unit, size: Dp = 48.dp) {
    val menu = remember { mutableStateOf(false) }
    val models = remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on the menu flag, so the list reloads on every opening, and a load still running when
    // the menu closes is cancelled. Closing does not clear the list, so a reopened menu shows the
    // previous entries until the reload finishes.
    LaunchedEffect(menu.value) {
        if (menu.value) models.value = controller.loadSttModels()
    }
    // Read here because a composition local cannot be read inside the non-composable long-click
    // lambda.
    val haptic = LocalHapticFeedback.current
    Box {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
        .onSecondaryClick { menu.value = true }
                .combinedClickable(
                    onClickLabel = "Диктовка",
                    onClick = onMic,
                    onLongClickLabel = "Выбрать модель распознавания",
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        menu.value = true
                    }
                ),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Outlined.Mic, contentDescription = "Диктовка") }
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            models.value.forEach { name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { controller.listSttModel = name; menu.value = false }
                )
            }
            // Always listed, so the menu has an entry even when no models load.
            DropdownMenuItem(
                text = { Text("Системное по умолчанию") },
                onClick = { controller.listSttModel = null; menu.value = false }
            )
        }
    }
}
