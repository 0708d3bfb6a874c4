package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.AttachmentProvenance
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.InlineImages

/** The folder a file lives in (the file's own path if it has no parent), with the home directory shown as `~`. */
private fun folderOf(t: FileTarget): String =
    (RemotePath.parent(t.path) ?: t.path).replace(Regex("^/home/[^/]+"), "~")

@Composable
fun rememberContentMedia(
    content: MessageContent,
    targetOf: (AttachmentHandle) -> FileTarget?,
    inText: Set<AttachmentHandle> = emptySet()
): List<BubbleAttachment> {
    fun visual(k: AttachmentKind): Boolean =
        k == AttachmentKind.Image || k == AttachmentKind.Video

    // Lightboxes swipe through the message's available images and videos, not just the one tapped.
    val gallery = content.attachments
        .filter { visual(it.kind) && it.unavailable == null }
        .mapNotNull { targetOf(it.handle) }
    // Attachments already shown inside the text get no card of their own.
    val items = content.attachments.filterNot { it.handle in inText }.map { a ->
        val target = targetOf(a.handle)
        ChatMediaItem(
            handle = a.handle,
            name = a.name,
            kind = when (a.kind) {
                // Declared images and videos keep their kind; anything else is classified by its
                // file name.
                AttachmentKind.Image -> FileKind.Image
                AttachmentKind.Video -> FileKind.Video
                else -> MediaRefs.kind(a.name)
            },
            sizeBytes = a.sizeBytes,
            target = target,
            unavailable = a.unavailable?.message,
            folder = if (a.provenance == AttachmentProvenance.Mentioned && target != null) folderOf(target) else null,
        )
    }
    // The gallery is built before the in-text filter, so a lightbox also swipes through images
    // already shown in the text.
    return rememberChatMedia(items, gallery)
}

/**
 * A message's attachment cards, aligned to the sender's side of the bubble. Shows nothing when
 * there are none.
 */
@Composable
fun AttachmentsCard(
    media: List<BubbleAttachment>,
    mine: Boolean,
    modifier: Modifier = Modifier
) {
    // Returning before the box keeps an empty full-width box out of the layout.
    if (media.isEmpty()) return
    BoxWithConstraints(
        modifier.fillMaxWidth(),
        contentAlignment = if (mine) Alignment.TopEnd else Alignment.TopStart
    ) {
        // The measured width lets the column size the cards to the space actually available.
        AttachmentColumn(media = media, mine = mine, maxWidth = maxWidth)
    }
}

/**
 * The attachments of [content], resolved through [targetOf], as cards. Handles in [inText] are
 * left out; other people's messages get a small gap above the cards.
 */
@Composable
fun ResolvedAttachments(
    content: MessageContent,
    targetOf: (AttachmentHandle) -> FileTarget?,
    mine: Boolean = false,
    modifier: Modifier = Modifier,
    inText: Set<AttachmentHandle> = emptySet()
) {
    val media = rememberContentMedia(content, targetOf, inText)
    AttachmentsCard(media, mine, modifier.padding(top = if (mine) 0.dp else 8.dp))
}

/**
 * The pictures of a message for splicing into its text: the image handles the text already
 * shows, and the resolver that turns an image reference in the text into a picture.
 *
 * @param webAtOnce passed on to [InlineImages].
 */
@Composable
fun rememberMessagePictures(
    text: String,
    content: MessageContent?,
    targetOf: (AttachmentHandle) -> FileTarget?,
    webAtOnce: Boolean = true
): MessagePictures {
    // A missing `content` gives no pictures, and unavailable images are never spliced in.
    val pictures =
        content?.attachments.orEmpty().filter { it.kind == AttachmentKind.Image && it.unavailable == null }

    val targets = pictures.associate { it.handle to targetOf(it.handle) }
    // Every image opens among its message's own pictures — not the one tapped.
    val openPhoto = rememberOpenAmong(pictures.mapNotNull { targets[it.handle] })

    // The picture an image reference in the text points at, with its resolved file.
    fun find(url: String): Pair<AttachmentDescriptor, FileTarget>? {
        // A reference matches by attachment name or by resolved path, and the first match wins
        // when several pictures share a name.
        val picture = pictures.firstOrNull { it.name == url || targets[it.handle]?.path == url } ?: return null
        // A picture whose handle doesn't resolve can't be shown, so its reference in the text is
        // left unresolved.
        val target = targets[picture.handle] ?: return null
        return picture to target
    }

    // Only references that resolve count as in the text, so an image that can't be spliced in
    // still gets its own card.
    val inText = MarkdownImages.inPlace(text)
        .mapNotNull { src -> find(src)?.first?.handle }.toSet()

    // Keyed on the inputs that `find` and `openPhoto` read, so the resolver is rebuilt when the
    // message's pictures or their targets change.
    val inlineImage = remember(pictures, targets, openPhoto) {
        { src: String ->
            find(src)?.let { (picture, target) ->
                InlinePicture(name = picture.name, target = target, open = { openPhoto(target) })
            }
        }
    }
    val images = InlineImages(webAtOnce, inlineImage)
    return MessagePictures(images, inText)
}
