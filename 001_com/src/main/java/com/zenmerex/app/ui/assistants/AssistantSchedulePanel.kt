package com.zenmerex.app.ui.assistants

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ScheduledRow
import com.zenmerex.app.ui.theme.HapBlack
import com.zenmerex.app.ui.theme.HapInk
import com.zenmerex.app.ui.theme.HapInkDim

// Dimmed backdrop plus a panel that slides in from the end edge listing the waiting schedule rows.
@Composable
fun BoxScope.AssistantSchedulePanel(
    client: HappierClient,
    session: SessionInfo,
    open: Boolean,
    waiting: List<ScheduledRow>? = null,
    onClose: () -> Unit,
) {
    // The click handler has no indication, so tapping the dimmed area closes the panel without a
    // ripple.
    AnimatedVisibility(visible = open, enter = fadeIn(), exit = fadeOut()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = onClose,
                ),
        )
    }
    // This is a separate AnimatedVisibility from the backdrop, so the backdrop fades while the
    // panel slides. The { it } lambda offsets the panel by its own full width, so it enters and
    // leaves entirely off the end edge.
    AnimatedVisibility(
        visible = open,
        modifier = Modifier.align(Alignment.CenterEnd),
        enter = slideInHorizontally { it },
        exit = slideOutHorizontally { it },
    ) {
        // The empty click handler consumes taps on the panel so they never reach the backdrop
        // behind it, which would otherwise call onClose. Clipping before the background keeps the
        // rounded start corners. The 90.dp start padding leaves a strip of backdrop exposed, so
        // tapping there still closes the panel.
        Column(
            Modifier
                .fillMaxHeight()
                .padding(top = 96.dp, bottom = 100.dp, start = 90.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, bottomStart = 28.dp))
                .background(HapBlack)
                .padding(horizontal = 18.dp, vertical = 20.dp)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = {},
                ),
        ) {
            Text("近期的定时", color = HapInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            // Starts at 0 and is assigned only in the branch that has rows, during the same pass
            // that builds the limit text below.
            var scheduledCount by remember { mutableIntStateOf(0) }
            val hasWaiting = !waiting.isNullOrEmpty()
            if (hasWaiting) {
                // hasWaiting has already excluded null, so the assertion holds here.
                val rows = waiting!!
                scheduledCount = rows.size
                // Rows are read-only here. Deletion is disabled and its callback does nothing.
                rows.forEach { r ->
                    ScheduledRow(
                        card = r.card,
                        time = r.time,
                        deleteDisabled = true,
                        onDelete = {},
                    )
                }
            } else {
                Text("暂无定时", color = HapInkDim, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = "你的 agent 最多只能预约 $ASSISTANT_SCHEDULE_LIMIT 个未来消息卡片。你已预约 $scheduledCount 个未来卡片。",
                color = HapInkDim,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
