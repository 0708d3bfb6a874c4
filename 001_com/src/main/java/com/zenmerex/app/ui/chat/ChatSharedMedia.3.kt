package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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

@Composable
private fun FileLine(e: SharedMediaEntry, picture: (@Composable (SharedMediaEntry, Modifier) -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The picture and the fallback type tile share this 48dp rounded square, so rows line up
        // whichever one is shown.
        val square = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp))
        if (picture != null) {
            // The clip rounds the picture's corners, and the background shows wherever the picture
            // leaves the square uncovered.
            Box(square.background(MaterialTheme.colorScheme.surfaceContainerHigh)) { picture(e, Modifier.fillMaxSize()) }
        } else {
            FileTypeSquare(e.name, e.attachment?.mimeType, square)
        }
        Spacer(Modifier.width(14.dp))
        // Weight takes the remaining width, so a long name is ellipsized.
        Column(Modifier.weight(1f)) {
            AppText(
                e.name, style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Null parts are dropped with their separator, so an entry with no size shows only the
            // date, and the line is empty if both are null.
            val meta = listOfNotNull(e.attachment?.sizeBytes?.let { formatBytes(it) }, sharedDate(e.at)).joinToString(", ")
            AppText(
                meta, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1
            )
        }
    }
}
