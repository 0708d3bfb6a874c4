package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.PeopleFiles

private val PadH = 10.dp
private val PadBottom = 10.dp

/** Контекстное меню своего пузыря — напрямую готовым списком пунктов; null, если пунктов нет. */
private fun ownMenu(actions: List<MessageAction>): (() -> List<MessageAction>)? =
    actions.takeIf { it.isNotEmpty() }?.let { { it } }

/** Контекстное меню своего пузыря-фото у конкретной плитки. */
private fun ownMenu(p: BubblePhotos, i: Int): () -> List<MessageAction> = { p.actions(i) }

/** Отступы строки плеера: у последней снизу [PadBottom], иначе 4 dp. */
private fun PlayerRowPadding(last: Boolean): Modifier =
    Modifier.padding(start = 10.dp, top = 10.dp, end = PadH, bottom = if (last) PadBottom else 4.dp)

/**
 * A portrait 1080×1920 video gives 0.5625, which is raised to 0.62; a missing or zero width or
 * height falls back to 16:9.
 */
@Composable
private fun VideoBlock(v: BubbleVideo, inset: Boolean) {
    // При inset видео обрезается по закруглённой форме своего блока.
    // Пропорции берутся из размеров видео (иначе 16:9) и ограничиваются 0.62–1.8.
    val ratio = (v.width?.takeIf { it > 0 && (v.height ?: 0) > 0 }
        ?.let { it.toFloat() / v.height!!.toFloat() } ?: (16f / 9f)).coerceIn(0.62f, 1.8f)
    // Padding comes before the clip, so the rounded corners sit inside the 6 dp margin. The height
    // follows the width, so 300 dp wide at ratio 1.8 is about 167 dp tall.
    val frame = (if (inset) Modifier.padding(horizontal = 6.dp).clip(RoundedCornerShape(12.dp)) else Modifier)
        .fillMaxWidth()
        .aspectRatio(ratio)
        .attachmentClicks(v.onOpen, "Смотреть", remember(v) { { v.actions } })
    Box(frame, contentAlignment = Alignment.TopStart) { v.draw(Modifier.fillMaxSize()) }
}

/** Строка под файлом: «3.2 МБ PDF», у сохранённого ещё « · Сохранено». */
fun fileSizeLine(f: BubbleFile): String {
    // A ready detail replaces the size and extension. The extension is shown only for 1–5 letters
    // or digits after the last dot, so "report.pdf" adds " PDF" and a name without a dot adds
    // nothing.
    val what = f.detail ?: (PeopleFiles.sizeLabel(f.size) + f.name.substringAfterLast('.', "").takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) }?.let { " " + it.uppercase() }.orEmpty())
    // The saved suffix is added even when the detail text is used.
    return what + if (f.saved) " · Сохранено" else ""
}
