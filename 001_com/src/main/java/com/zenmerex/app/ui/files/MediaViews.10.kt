package com.zenmerex.app.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import java.io.File

// Содержимое миниатюры: состояния загрузки, готовой картинки и ошибки, плюс оверлей сохранения.
@Composable
private fun MediaThumbContent(
    surface: Modifier,
    target: FileTarget?,
    local: File?,
    inText: Modifier?,
    inBlock: Modifier?,
    size: Dp,
    saving: SaveStep?,
    state: MutableState<ThumbState>,
) {
    Box(modifier = surface, contentAlignment = Alignment.Center) {
        when (val s = state.value) {
            ThumbState.Loading -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            is ThumbState.Ready -> {
                // Null when both target and local are absent.
                val alt = target?.name ?: local?.name
                // With neither inText nor inBlock the image takes the fixed size; otherwise it
                // fills the surface box and follows the caller's sizing.
                Image(
                    bitmap = s.bmp,
                    contentDescription = alt,
                    modifier = if (inText == null && inBlock == null) Modifier.size(size) else Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            is ThumbState.Failed -> Column(modifier = Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // No description, since the label below already names the file.
                Icon(Icons.Outlined.BrokenImage, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                // The "not found" prefix appears only when the reason is exactly this string; any
                // other failure shows just the name. The name falls back from target to local file
                // to empty.
                val label = if (s.why == "Файл не найден") "Файл не найден: ${target?.name ?: local?.name ?: ""}" else (target?.name ?: local?.name ?: "")
                AppText(text = label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // Оверлей сохранения вложения: круг прогресса и подпись шага поверх затемнённой миниатюры.
        if (saving != null) {
            // Drawn after the state branch so it covers loading, ready and failed alike. Merged
            // semantics give screen readers one description instead of the ring and caption
            // separately.
            Box(
                modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f))
                    .semantics(mergeDescendants = true) { contentDescription = "Сохранение вложения" },
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    SaveRing(saving, color = Color.White, size = 28.dp)
                    AppText(saveWords(saving), style = MaterialTheme.typography.labelSmall, color = Color.White, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}
