package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.people.RowColors

@Composable
fun FileTypeSquare(name: String, mime: String?, modifier: Modifier = Modifier) {
    // Extension taken from the name, or derived from the MIME type when the name has none
    val ext = FileNames.withExtension(name, mime).substringAfterLast('.', "").lowercase().take(4)
    // Matching uses the lowercased, four-character value, so "report.PDF" matches "pdf" and
    // "notes.markdown" becomes "mark" and falls to teal.
    val color = when (ext) {
        "pdf" -> RowColors.red
        "doc", "docx", "md", "txt", "rtf", "odt" -> RowColors.blue
        "xls", "xlsx", "csv", "ods" -> RowColors.green
        "zip", "tar", "gz", "7z", "rar" -> RowColors.orange
        "apk", "exe", "dmg", "msi" -> RowColors.violet
        else -> RowColors.teal
    }
    Box(modifier.background(color), contentAlignment = Alignment.Center) {
        // A name with no extension and no usable MIME type leaves ext empty, so a bullet is shown
        // instead of a blank square.
        AppText(
            ext.uppercase().ifBlank { "\u2022" },
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
internal fun VideoFrame(
    videoUrl: String,
    thumbUrl: String?,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier
) {
    Box(modifier.size(width, height), contentAlignment = Alignment.Center) {
        thumbUrl?.let {
            AsyncImage(
                model = it,
                contentDescription = "Video thumbnail",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
            )
        }
        // The badge is declared after the image, so Box draws it on top. Without a thumbnail it
        // sits alone in the box.
        PlayButtonBadge()
    }
}
