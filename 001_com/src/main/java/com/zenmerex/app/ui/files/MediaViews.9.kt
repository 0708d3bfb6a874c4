package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.AppText
import java.io.File

/**
 * Превращает ссылки на вложения (и какие сейчас есть на диске) в медиа пузыря.
 */
@Composable
fun rememberRefMedia(items: List<AttachmentRef>): List<BubbleAttachment> {
    val ctx = LocalFileContext.current
    val chatItems = remember(items, ctx) {
        // The index keeps keys distinct when two refs share path, local path and name.
        items.mapIndexed { i, a ->
            val file = a.localPath?.let(::File)?.takeIf(File::exists)
            // A remote path wins over the local copy. The local file is used only if it exists
            // now, so the target is null when there is no path and no file on disk.
            val target = (a.path?.let { ctx.target(it, a.name, a.sizeBytes, a.mimeType) })
                ?: file?.let { FileTarget.local(it, a.name, mimeType = a.mimeType) }
            // Составной ключ: индекс, путь, локальный файл и имя.
            ChatMediaItem(
                "$i:${a.path}:${a.localPath}:${a.name}",
                a.name,
                if (isImage(a)) FileKind.Image else if (isVideo(a)) FileKind.Video else MediaRefs.kind(a.name),
                a.sizeBytes,
                target,
                file,
            )
        }
    }
    // The gallery keeps only images and videos that have a target, so its positions can differ
    // from those in chatItems.
    val gallery = chatItems
        .filter { it.kind == FileKind.Image || it.kind == FileKind.Video }
        .mapNotNull { it.target }
    return rememberChatMedia(chatItems, gallery)
}

/** Блок вложений сообщения — через общий конвейер. */
@Composable
fun MessageAttachments(items: List<AttachmentRef>, modifier: Modifier = Modifier) {
    // Every attachment here is drawn as mine.
    AttachmentsCard(rememberRefMedia(items), mine = true, modifier)
}

/**
 * Блок генерированных картинок: заголовок с их числом и сетка миниатюр с общим просмотром.
 */
@Composable
fun GeneratedImages(targets: List<FileTarget>, modifier: Modifier = Modifier) {
    // An empty list draws nothing, not even the header.
    if (targets.isEmpty()) return
    val open = rememberOpenAmong(targets)
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        AppText(
            "Созданные изображения · ${targets.size}",
            modifier = Modifier.padding(bottom = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            generatedImageItems(targets, open)
        }
    }
}
