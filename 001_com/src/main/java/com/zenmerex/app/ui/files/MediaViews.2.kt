package com.zenmerex.app.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.chat.AttachmentOwnMenu
import com.zenmerex.app.ui.chat.PictureLine
import com.zenmerex.app.ui.chat.attachmentClicks
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MediaThumb(
    target: FileTarget?,
    local: File?,
    size: Dp,
    file: FileTarget? = null,
    inText: Modifier? = null,
    inBlock: Modifier? = null,
    ownHeight: Boolean = false,
    onClick: () -> Unit,
) {
    val menuTarget = file ?: target ?: local?.let { FileTarget.local(it) }
    val menu = rememberFileMenu(menuTarget)
    val saving = LocalChatSaves.current?.let { saves -> menuTarget?.let { saves.stepOf(it) } }
    val files = LocalRemoteFiles.current
    val mediaVersion = target?.media?.repository?.changes?.collectAsState()?.value
    var lease by remember(target?.media, target?.path) { mutableStateOf<MediaLease?>(null) }
    // The lease is closed whenever the media or path key changes, or the thumbnail leaves
    // composition, so a held file never outlives its target.
    DisposableEffect(target?.media, target?.path) {
        onDispose {
            lease?.close()
            lease = null
        }
    }
    // Small thumbnails are decoded at a lower edge size.
    val edge = if (size.value in 1f..160f) 480 else 1280
    var state by remember(files, target?.media, target?.path, local?.path) {
        mutableStateOf<ThumbState>(ThumbState.Loading)
    }
    LaunchedEffect(target?.media, target?.path, local?.path, mediaVersion) {
        // A still-valid lease with a decoded image means a repository change needs no new decode;
        // only a lost lease or a missing image reloads.
        if (lease?.valid == true && state is ThumbState.Ready) return@LaunchedEffect
        state = ThumbState.Loading
        if (lease?.valid == false) {
            lease?.close()
            lease = null
        }
        state = runCatching {
            val path = if (target?.media != null) {
                if (lease == null) {
                    lease = acquireMedia(target, files, true, edge = edge)
                }
                lease!!.file
            } else {
                // An existing local file is used as is; otherwise both the remote files source and
                // the target are required, and either missing fails with its message.
                local?.takeIf { it.exists() } ?: run {
                    checkNotNull(files) { "нет доступа" }
                    checkNotNull(target) { "нет пути" }
                    files.get(target)
                }
            }
            withContext(Dispatchers.IO) {
                decodeThumbBitmap(path, edge)
            } ?: error("не изображение")
        }.fold(
            onSuccess = { ThumbState.Ready(it) },
            onFailure = {
                ThumbState.Failed(if (FileErrors.isMissing(it)) "Файл не найден" else ErrorText.of(it, "недоступно"))
            },
        )
    }
    PresentMedia(target, state is ThumbState.Ready) { lease?.valid ?: false }
    val shape = RoundedCornerShape(12.dp)
    val failed = state as? ThumbState.Failed
    val sized = inText ?: inBlock?.takeIf { ownHeight }
    // When the caller sizes the view, a failure is shown as a text line instead of an empty box.
    if (sized != null && failed != null) {
        PictureLine(
            target?.name ?: local?.name ?: "картинка",
            if (failed.why == "Файл не найден") "нет файла" else failed.why,
            true,
        )
        return
    }
    // For example, 4000×1000 gives 4, clamped to 3, and a zero height is treated as 1; before any
    // image is ready, 4:3 is used.
    val ratio = (state as? ThumbState.Ready)?.bmp?.let {
        (it.width.toFloat() / it.height.coerceAtLeast(1)).coerceIn(0.4f, 3f)
    } ?: (4f / 3f)
    val box = if (sized != null) {
        // Block layouts clamp further, to between 0.62 and 1.8.
        sized.aspectRatio(if (inBlock != null) ratio.coerceIn(0.62f, 1.8f) else ratio)
    } else {
        inBlock ?: Modifier.size(size)
    }
    val surface = if (inBlock != null) {
        box.background(MaterialTheme.colorScheme.surfaceContainerHigh)
    } else {
        box
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .attachmentClicks(onClick, "Открыть", menu)
    }

    AttachmentOwnMenu(if (inBlock != null) null else rememberRevealMenu(menuTarget)) {
        Box(surface, contentAlignment = Alignment.Center) {
            when (val current = state) {
                is ThumbState.Ready -> {
                    Image(
                        bitmap = current.bmp,
                        contentDescription = target?.name ?: local?.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }

                is ThumbState.Failed -> {
                    Text(current.why, style = MaterialTheme.typography.labelSmall)
                }

                else -> {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}
