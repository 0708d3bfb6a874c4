package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.BubbleAudio
import com.zenmerex.app.ui.chat.BubbleFile
import com.zenmerex.app.ui.chat.BubblePhotos
import com.zenmerex.app.ui.chat.BubbleRound
import com.zenmerex.app.ui.chat.BubbleVideo
import com.zenmerex.app.ui.chat.BubbleVoice

/** Разбирает полученные из чата медиа в пузыри. Подряд идущие фото собираются в один альбом,
 *  кружки и видео получают свои пузыри, голосовые и аудио играют через общую очередь, а любое
 *  прочее вложение показывается карточкой файла. Недоступный файл — той же карточкой с причиной. */
@Composable
fun rememberChatMedia(
    items: List<ChatMediaItem>,
    gallery: List<FileTarget>,
): List<BubbleAttachment> {
    val open = LocalOpenFile.current
    // Кружки в галерею не попадают.
    val images = remember(gallery) { gallery.filterNot { MediaRefs.isRound(it.name) } }
    val openAmong = rememberOpenAmong(images)
    val remote = LocalRemoteFiles.current
    val menus = rememberFileMenus()
    // Плееры доступных звуковых вложений по ключу элемента; их же отдаёт очередь.
    val sounds = remember(items, remote) {
        items.mapNotNull { item ->
            val target = item.target
            // Missing or failed items get no player, so they never enter the queue.
            val play = if (target != null && item.failure == null) playItemOf(target, remote) else null
            if (play != null) item.key to play else null
        }.toMap()
    }
    // The queue is a function over every available sound, voice and audio alike, and is rebuilt
    // only when sounds changes.
    val queue = remember(sounds) { { sounds.values.toList() } }
    return buildList {
        var i = 0
        while (i < items.size) {
            val item = items[i]
            val target = item.target
            if (target == null || item.failure != null) {
                // Недоступный файл показывается карточкой с причиной.
                add(BubbleAttachment.File(BubbleFile(
                    name = item.name, size = item.size ?: 0L,
                    caption = item.failure ?: "Файл сейчас недоступен",
                    failed = true,
                )))
                i++
                continue
            }
            if (item.kind == FileKind.Image) {
                // Подряд идущие доступные фото складываются в один альбом.
                val group = items.drop(i).takeWhile {
                    it.kind == FileKind.Image && it.target != null && it.failure == null
                }
                val alone = group.size == 1
                val onOpenGroup =
                    remember(openAmong, group) { { at: Int -> openPhotoAt(openAmong, group, at) } }
                val menuGroup = remember(menus, group) { { at: Int -> photoMenuAt(menus, group, at) } }
                add(
                    BubbleAttachment.Photos(
                        BubblePhotos(
                            count = group.size,
                            width = null,
                            height = null,
                            onOpen = onOpenGroup,
                            menu = menuGroup,
                            alone = alone,
                        ) { at, modifier ->
                            PhotoAlbumCell(group, alone, at, modifier)
                        },
                    ),
                )
                i += group.size
                continue
            }
            // This check must come before the plain video branch, or round videos would get
            // ordinary video bubbles.
            if (item.kind == FileKind.Video && MediaRefs.isRound(item.name)) {
                add(
                    BubbleAttachment.Round(
                        BubbleRound { _, at ->
                            RoundBubbleContent(item, target, sounds, queue, at)
                        },
                    ),
                )
                i++
                continue
            }
            if (item.kind == FileKind.Video) {
                // key(item.key) ties the probe's remembered state to this item, so it stays with
                // the item when items are inserted or removed before it.
                val probe = key(item.key) { rememberVideoProbe(target, item.local) }
                add(
                    BubbleAttachment.Video(
                        BubbleVideo(
                            width = probe?.width?.takeIf { it > 0 },
                            height = probe?.height?.takeIf { it > 0 },
                            onOpen = remember(openAmong, target) { { openAmong(target) } },
                            menu = menus.of(target),
                        ) { modifier ->
                            VideoBubbleContent(target, probe, item, modifier)
                        },
                    ),
                )
                i++
                continue
            }
            // Only items with a player reach here; anything playItemOf did not turn into a player
            // falls through to a file card.
            if (sounds.containsKey(item.key)) {
                val play = sounds.getValue(item.key)
                // Голос и аудио играют одной очередью, но рисуются разными пузырями.
                add(
                    if (play.kind == PlayKind.Voice) BubbleAttachment.Voice(
                        BubbleVoice(play, queue, menus.of(target)),
                    ) else BubbleAttachment.Audio(
                        BubbleAudio(
                            play = play,
                            queue = queue,
                            size = item.size ?: target.sizeBytes ?: 0L,
                            menu = menus.of(target),
                            caption = item.detail,
                        ),
                    ),
                )
                i++
                continue
            }
            // Пока идёт сохранение, подпись показывает его шаг.
            val saves = menus.saves
            val savePart = saves?.stepOf(target)
            val saved = saves?.savedCopy(target) != null
            add(
                BubbleAttachment.File(
                    BubbleFile(
                        name = item.name,
                        size = item.size ?: target.sizeBytes ?: 0L,
                        saving = savePart != null,
                        saved = saved,
                        saver = menus.saver(target),
                        onOpen = remember(open, target) { { open(target) } },
                        menu = menus.of(target),
                        caption = savePart?.let(::saveWords) ?: item.detail,
                    ),
                ),
            )
            i++
        }
    }
}
