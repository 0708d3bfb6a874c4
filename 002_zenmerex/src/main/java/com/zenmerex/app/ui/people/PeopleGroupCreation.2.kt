package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CircleButton

// Header of the group creation screen: an optional back button, a title
// and subtitle column, and an optional close button.
@Composable
fun GroupCreationHeader(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)?,
    onClose: (() -> Unit)?,
) {
    // The minimum height keeps the header the same size whether or not either button is shown.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null callback removes the button rather than disabling it, so the title then starts at
        // the row padding.
        if (onBack != null) {
            CircleButton(
                icon = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Назад",
                onClick = onBack,
            )
        }
        // weight(1f) gives the text column all width left after the buttons, so a long title is
        // ellipsized instead of pushing the close button out of the row.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(horizontal = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle has no maxLines, so it wraps and can make the row taller than its 60dp
            // minimum.
            AppText(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (onClose != null) {
            CircleButton(
                icon = Icons.Outlined.Close,
                contentDescription = "Закрыть",
                onClick = onClose,
                danger = true,
            )
        }
    }
}
