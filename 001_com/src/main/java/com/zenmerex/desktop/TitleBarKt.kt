package com.zenmerex.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import com.zenmerex.app.ui.AppText
import java.awt.Window

/** Chat title bar: the tabs, or else the title, followed by the window buttons. */
@Composable
fun ChatTitleBar(
    window: Window?,
    state: WindowState,
    title: String,
    onClose: () -> Unit,
    tabs: (@Composable (Modifier) -> Unit)? = null,
) {
    // Read here because the positioning callback below is not composable and cannot read
    // LocalDensity itself.
    val density = LocalDensity.current
    val hits = LocalTitleBarHits.current
    // onGloballyPositioned runs again whenever the row moves or resizes, so the recorded hits
    // follow window resizes.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .onGloballyPositioned { recordTitleBarHits(hits, density, it) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (tabs != null) {
            // Weighted children are measured after the fixed ones, so the tabs get only the width
            // the buttons leave, keeping the buttons at the right edge.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 6.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                tabs(Modifier.hitArea("tabs"))
            }
        } else {
            Spacer(Modifier.width(14.dp))
            // Kept to one ellipsized line so a long title cannot wrap past the 40dp bar height.
            AppText(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        WindowButtons(state, onClose, key = "chat", hits = hits)
    }
}
