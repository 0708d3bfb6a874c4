package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.ui.AppText

// Draws a single link row: an initial badge, the site name, the caption,
// the URL and the date.
@Composable
private fun LinkLine(e: SharedMediaEntry) {
    // Entries without a URL draw nothing.
    val url = e.url ?: return
    val host = url.substringAfter("://").substringBefore('/').substringBefore('?').removePrefix("www.")
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceContainerHighest),
            contentAlignment = Alignment.Center,
        ) {
            AppText(
                host.firstOrNull()?.uppercase() ?: "•",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                boldMaterial = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // The label just before the top-level domain, or the only label there is.
            val site = host.split('.').let { it.getOrNull(it.size - 2) ?: it.first() }
            // "news.example.org" is shown as "Example".
            AppText(
                site.replaceFirstChar { it.uppercase() },
                weight = FontWeight.Medium,
                boldMaterial = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Removes the URL from the caption so it isn't shown twice. A caption that held only
            // the URL leaves nothing, and then no caption line is drawn.
            val notes = e.caption.replace(url, "").trim()
            if (notes.isNotBlank()) {
                AppText(
                    notes,
                    boldMaterial = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            AppText(
                url,
                color = MaterialTheme.colorScheme.primary,
                boldMaterial = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            AppText(
                sharedDate(e.at),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                boldMaterial = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
