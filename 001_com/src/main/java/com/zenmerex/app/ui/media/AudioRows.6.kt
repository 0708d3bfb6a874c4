package com.zenmerex.app.ui.media

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.MessageAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the cover bytes from the tags off the main thread, once per cover.
 * Null when the tags carry no cover.
 */
@Composable
fun rememberCover(tags: AudioTags.Info?): androidx.compose.ui.graphics.ImageBitmap? {
    val coverBytes = tags?.cover
    // Keyed on the cover array, so a new decode starts only when the array changes, and the prior
    // one is cancelled. Arrays compare by identity, so a new array with the same bytes still
    // decodes again. Until decoding finishes, the value is null, as if there were no cover.
    return produceState<androidx.compose.ui.graphics.ImageBitmap?>(initialValue = null, coverBytes) {
        // A null cover stays null without leaving the current thread.
        value = coverBytes?.let { withContext(Dispatchers.IO) { decodeCover(it) } }
    }.value
}

/** An audio card showing a track's header and playback controls. */
@Composable
fun AudioCard(
    item: PlayItem,
    queue: () -> List<PlayItem>,
    detail: String?,
    actions: List<MessageAction>? = emptyList(),
    modifier: Modifier = Modifier,
) {
    // Card width stays between 240 and 320 dp, whatever width the caller's modifier allows.
    Surface(
        modifier = modifier.widthIn(min = 240.dp, max = 320.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(Modifier.padding(10.dp)) {
            AudioHeader(item, detail, actions)
            Spacer(Modifier.height(6.dp))
            AudioControls(item, queue)
        }
    }
}
