package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.pageColor
import com.zenmerex.app.ui.theme.LocalExtraColors

@Composable
private fun InsideDemo() {
    // The Appear arguments step up by 250 (150, 400, 650). Keep that spacing when adding a block.
    Appear(150) {
        AppText(s(Res.string.onb2_title), fontWeight = FontWeight.Medium)
    }
    Appear(400) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surfaceContainerLow,
                    RoundedCornerShape(16.dp),
                )
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(16.dp),
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppText(
                "Sam",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
            AppText(s(Res.string.onb_demo))
        }
    }
    Appear(650) {
        AppText(
            s(Res.string.onb2_device_remembered),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun MiniTask(title: String, done: Boolean) {
    val color = pageColor()
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(color)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (done) {
            // The content description is null, so accessibility services skip the icon and the
            // title text alone carries the meaning.
            Icon(
                Icons.Outlined.CheckCircle,
                null,
                Modifier.size(14.dp),
                tint = LocalExtraColors.current.success,
            )
        } else {
            // Shown while the task is not done. Drawn at 12dp with a thin stroke so it takes about
            // the same room as the 14dp check icon and the chip does not resize when the task
            // finishes.
            CircularProgressIndicator(
                Modifier.size(12.dp),
                strokeWidth = 1.5.dp,
            )
        }
        // One line only, so a long title cannot make the chip taller.
        AppText(title, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}
