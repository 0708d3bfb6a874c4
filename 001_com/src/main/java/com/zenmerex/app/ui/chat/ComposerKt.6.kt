package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton

/**
 * One pending attachment in the composer: preview or type icon, name, size and a remove button.
 */
@Composable
private fun AttachmentRow(
    a: AttachmentDraft,
    controller: ChatController
) {
    Row(
        modifier = Modifier.padding(start = 10.dp, top = 2.dp, end = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (a.isImage) {
            // Images get a 36dp thumbnail, with a photo icon as LocalThumb's fallback.
            LocalThumb(
                file = a.file,
                sizeDp = 36.dp,
                fallback = { Icon(Icons.Outlined.Photo, null, Modifier.size(18.dp)) }
            )
        } else {
            // Non-images pick the video icon when MediaRefs.isVideo accepts the name or MIME type,
            // else a generic file icon.
            Icon(
                if (MediaRefs.isVideo(a.name, a.mimeType)) Icons.Outlined.Movie
                else Icons.AutoMirrored.Outlined.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        Spacer(Modifier.width(6.dp))
        // Fixed width keeps long names from pushing the remove button out of the row; with
        // maxLines = 1 they ellipsize instead.
        Column(modifier = Modifier.width(120.dp)) {
            AppText(a.name, style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            AppText(
                formatBytes(a.sizeBytes),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Removal goes by attachment id, not position, and the 36dp button matches the thumbnail
        // height.
        IconButton(
            onClick = { controller.removeAttachment(a.id) },
            modifier = Modifier.size(36.dp)
        ) {
            Icon(Icons.Outlined.Close, null, Modifier.size(16.dp))
        }
    }
}

// Cross-fade used when the composer's animated content changes.
private fun <S> AnimatedContentTransitionScope<S>.composerTransition(): ContentTransform =
    fadeIn() togetherWith fadeOut()
