/*
 * Shows an achievement's detail sheet and builds a shareable picture of it. AchievementCardSheet
 * reads one AchievementView. For the viewer's own achievements it marks fresh ones seen, offers a
 * share button and buttons that send navigation requests on AchievementNav.asks. The share button
 * calls the suspend function from rememberSharePicture. That function draws drawShare onto an
 * offscreen bitmap at density 1, encodes it as JPEG on Dispatchers.Default and emits an
 * AttachmentSource on AchievementNav.shares. whereText turns the stored earning reference into the
 * short "where" phrase shown after the date.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.achievements.AchievementPlace
import com.zenmerex.app.core.achievements.AchievementRarity
import com.zenmerex.app.core.achievements.AchievementView
import com.zenmerex.app.core.achievements.AchievementViews
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.spoolFile
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.LimitBar
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.quietStyle
import com.zenmerex.app.ui.theme.LocalAppTokens

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// размер открытки «Поделиться», в пикселях
const val SHARE_W = 1080
/**
 * drawShare places things at fixed pixel offsets (badge from 200, text from 720, footer at height
 * minus 130), so these sizes and those offsets must change together.
 */
const val SHARE_H = 1350

// Где получено: в партии или в разговоре с помощником.
fun whereText(client: HappierClient, v: AchievementView): String? {
    // An unearned achievement has no place, so the caller shows the date line without it.
    val e = v.earned ?: return null
    val ref = e.ref.orEmpty()
    // A ref such as "game:abc" looks up game "abc". If the game or its assistant name is missing,
    // the phrase falls back to the bare "в партии" instead of null.
    if (ref.startsWith("game:")) return client.games.game(ref.removePrefix("game:"))?.assistant?.name?.let { "в партии с $it" } ?: "в партии"
    val key = e.assistant ?: return null
    // The assistant is found by comparing each listed session's avatarKey with the stored key. The
    // first match wins, and no match drops the phrase.
    val a = Assistants.list(client.sessions.value.values, client.accountSettings.value).find { Assistants.avatarKey(it.session) == key }?.name ?: return null
    // Only the "talks" fact gets the longer conversation wording.
    return if (v.a.fact == "talks") "в разговоре с $a" else "с $a"
}

// Лист с карточкой достижения. Для чужих (others) — без отметки о просмотре и без кнопок действий.
@Composable
fun AchievementCardSheet(client: HappierClient?, v: AchievementView, others: Boolean = false, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // открыл свою новую карточку — отмечаем её просмотренной
    LaunchedEffect(v.a.id) { if (!others && v.fresh) runCatching { client?.achievements?.seen(v.a.id) } }
    // Captured once, so the relative day label stays the same while the sheet is open.
    val now = remember { System.currentTimeMillis() }
    val share = rememberSharePicture()
    var sharing by remember { mutableStateOf(false) }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(200.dp, 170.dp), contentAlignment = Alignment.Center) {
                // Only earned achievements get the halo, tinted by the section's top colour at 32%
                // and fading to transparent at the edge.
                if (v.got) Canvas(Modifier.size(200.dp)) {
                    drawCircle(
                        Brush.radialGradient(listOf(Color(v.a.section.top).copy(alpha = 0.32f), Color.Transparent)),
                        radius = size.minDimension / 2,
                    )
                }
                AchievementBadge(v.a, lookOf(v), size = 132.dp)
            }
            val sheetStyle = MaterialTheme.typography.headlineSmall.copy(fontSize = 25.sp, lineHeight = 30.sp)
            // Hidden achievements reveal neither their title nor their condition.
            AppText(if (v.hidden) "Секретное достижение" else v.a.title, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, style = sheetStyle)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                RarityChip(v.a.rarity)
                Chip(v.a.section.title, MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.surfaceVariant)
            }
            Spacer(Modifier.height(10.dp))
            AppText(if (v.hidden) "Откроется само, когда случится. Подсказок не будет 🙂" else v.a.how,
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge)
            v.earned?.let { e ->
                Spacer(Modifier.height(4.dp))
                // listOfNotNull drops the place when client is null or whereText gives null. The
                // line then reads, for example, "Получено <day>, <time>" instead of "Получено
                // <day>, <time> · в партии".
                val meta = listOfNotNull("Получено ${AchievementViews.day(e.at, now)}, ${AchievementViews.time(e.at)}", client?.let { whereText(it, v) }).joinToString(" · ")
                AppText(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = quietStyle())
                // поделиться и открыть партию — только для своих
                if (!others) {
                    Spacer(Modifier.height(18.dp))
                    PillButton(if (sharing) "Готовлю…" else "Поделиться", {
                        // Ignores taps while a picture is being prepared, so one press makes one
                        // attachment.
                        if (!sharing) {
                            sharing = true
                            scope.launch {
                                // The sheet closes only on success. On failure, such as the
                                // encoding error, it stays open, and because runCatching catches
                                // the error, sharing is always reset.
                                runCatching { share(v) }.onSuccess { onDismiss() }
                                sharing = false
                            }
                        }
                    }, Modifier.fillMaxWidth(), icon = Icons.Outlined.Share)
                    // получено в партии — кнопка открыть её
                    val gameId = e.ref?.takeIf { it.startsWith("game:") }?.removePrefix("game:")
                    // Both a parsed id and a game the client can resolve are needed, so an unknown
                    // game shows no button.
                    val game = gameId?.let { client?.games?.game(it) }
                    if (gameId != null && game != null) {
                        Spacer(Modifier.height(8.dp))
                        PillButton("Открыть партию", {
                            // The sheet is dismissed first. tryEmit does not suspend and returns
                            // false when the flow cannot take the value at once.
                            onDismiss(); AchievementNav.asks.tryEmit(AchievementNav.Ask.Game(gameId))
                        }, Modifier.fillMaxWidth(), kind = ButtonKind.Secondary, icon = Icons.Outlined.SportsEsports)
                    }
                }
            }
            // Progress and the "go there" button appear only for the viewer's own achievements
            // that are unearned and not hidden.
            if (v.earned == null && !v.hidden && !others) {
                if (v.a.countable) {
                    Spacer(Modifier.height(16.dp))
                    // прогресс слева, остаток — у правого края
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        AppText(v.a.progressText(v.progress),
                            Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                        // The remainder is clamped at zero. Goal 10 with progress 12 shows "ещё
                        // 0".
                        AppText("ещё ${(v.a.goal - v.progress).coerceAtLeast(0)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge)
                    }
                    // Progress is converted to float before dividing, so 3 of 10 gives 0.3 instead
                    // of integer 0.
                    Spacer(Modifier.height(6.dp)); LimitBar(v.progress.toFloat() / v.a.goal, modifier = Modifier.fillMaxWidth())
                }
                if (v.a.place != AchievementPlace.None) {
                    Spacer(Modifier.height(18.dp))
                    // кнопка ведёт туда, где достижение добывается
                    val toggle = v.a.place.action
                    // The button label comes from the place itself, and the place is sent as the
                    // navigation target.
                    PillButton(toggle, { onDismiss(); AchievementNav.asks.tryEmit(AchievementNav.Ask.To(v.a.place)) }, Modifier.fillMaxWidth(), kind = ButtonKind.Secondary)
                }
            }
        }
    }
}

/**
 * Picks the label, ink and translucent fill for each rarity. Without theme tokens it uses the
 * light palette.
 */
@Composable
private fun RarityChip(r: AchievementRarity) {
    val dark = LocalAppTokens.current?.dark ?: false
    when (r) {
        AchievementRarity.Rare -> Chip("✦ Редкое", BadgeArt.rareInk(dark), BadgeArt.WARM.copy(alpha = 0.18f))
        AchievementRarity.Secret -> Chip("Секретное", BadgeArt.secretInk(dark), BadgeArt.PEARL_TINT.copy(alpha = 0.18f))
        AchievementRarity.Common -> Chip("Обычное", MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.surfaceVariant)
    }
}

/**
 * RoundedCornerShape(50) means 50 percent corners, which turns the padded text into a pill.
 */
@Composable
private fun Chip(text: String, ink: Color, fill: Color) {
    AppText(text, Modifier.clip(RoundedCornerShape(50)).background(fill).padding(horizontal = 10.dp, vertical = 3.dp),
        ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
}

// Рисует открытку достижения, сжимает в JPEG и отдаёт в чат вложением.
@Composable
private fun rememberSharePicture(): suspend (AchievementView) -> Unit {
    val measurer = rememberTextMeasurer()
    // rememberVectorPainter is composable and cannot run inside the suspend lambda, so painters
    // for every icon name are created here ahead of time. The `!!` fails if a listed name has no
    // icon.
    val painters = AchievementIcons.names().associateWith { rememberVectorPainter(AchievementIcons.of(it)!!) }
    // The returned lambda is rebuilt only when the measurer or the painter map changes.
    return remember<suspend (AchievementView) -> Unit>(measurer, painters) {
        { v ->
            val image = ImageBitmap(SHARE_W, SHARE_H)
            // With Density(1f), sp and dp equal pixels, so 76.sp is 76 px on the card whatever the
            // device screen.
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(image), Size(SHARE_W.toFloat(), SHARE_H.toFloat())) {
                drawShare(v, measurer, painters[v.a.icon])
            }
            // Any exception and a null result both become the error, which makes the share call
            // fail and keeps the sheet open.
            val jpeg = withContext(Dispatchers.Default) {
                runCatching { sharePictureJpeg(image) }.getOrNull()
            } ?: error("Картинка не получилась")
            // The title goes through FileNames.safe and is trimmed, then gets a Russian prefix and
            // the .jpg extension.
            val name = "Достижение — " + FileNames.safe(v.a.title, " -", instead = ' ').trim() + ".jpg"
            // The JPEG bytes stay in memory until the receiver calls copyInto with its spool
            // location. Each call writes the file again and makes a new random id.
            AchievementNav.shares.emit(object : AttachmentSource { override fun copyInto(spool: java.io.File): AttachmentDraft {
                val (out, safe) = spoolFile(spool, name, "image/jpeg")
                out.writeBytes(jpeg)
                return AttachmentDraft(UUID.randomUUID().toString(), out, safe, "image/jpeg", out.length())
            } })
        }
    }
}

// открытка достижения: фон раздела, бейдж, название, условие и плашка с редкостью и датой
fun DrawScope.drawShare(v: AchievementView, measurer: TextMeasurer, painter: VectorPainter?) {
    val w = size.width; val h = size.height
    val top = Color(v.a.section.top); val bottom = Color(v.a.section.bottom)
    val accent = Color(0xFF1E1446).copy(alpha = 1f)
    // Three stops: section top, section bottom, then the bottom blended 45% toward a dark violet
    // so the lower edge is darker.
    drawRect(Brush.verticalGradient(listOf(top, bottom, lerp(bottom, accent, 0.45f))))
    // редкая сетка точек поверх градиента
    var y = 40f
    // Dots every 54 px from 40: on 1080 × 1350 that is 20 columns by 25 rows.
    while (y < h) { var x = 40f; while (x < w) { drawCircle(Color.White.copy(alpha = 0.06f), 3f, Offset(x, y)); x += 54f }; y += 54f }
    // ореол по центру, поверх — сам бейдж
    drawCircle(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.22f), Color.Transparent), center = Offset(w / 2, 430f), radius = 360f), radius = 360f, center = Offset(w / 2, 430f))
    val size = 460f
    // Translate to x = (1080 − 460) / 2 = 310 and y 200. The inset then trims right and bottom so
    // drawBadge sees a 460 × 460 area.
    translate(w / 2 - size / 2, 200f) { inset(0f, 0f, w - size, h - size) { drawBadge(v.a, BadgeLook.Got, true, painter) } }
    // The badge ends at 660. Text starts 60 px lower and moves down as each block is drawn.
    var ty = 720f
    ty = drawShareText(w, measurer, v.a.title, TextStyle(Color.White, fontSize = 76.sp, fontWeight = FontWeight.Bold, lineHeight = 84.sp), ty, maxWidth = w - 160f)
    // Adds a 24 px gap above the condition and a 48 px gap before the plate.
    ty = drawShareText(w, measurer, v.a.how, TextStyle(Color.White.copy(alpha = 0.85f), fontSize = 40.sp, lineHeight = 50.sp), ty + 24f) + 48f
    // редкость и дата — плашкой
    val sub = listOfNotNull(if (v.a.rarity == AchievementRarity.Rare) "✦ Редкое" else v.a.rarity.title,
        v.earned?.let { AchievementViews.fullDay(it.at) }).joinToString(" · ")
    // Measured without a width limit, so the rarity and date stay on one line.
    val plate = measurer.measure(sub, TextStyle(Color.White, fontSize = 34.sp, fontWeight = FontWeight.SemiBold))
    val pw = plate.size.width + 64f
    // The plate is 32 px wider than the text on each side and 14 px taller above and below. That
    // matches the text offset of ty + 14.
    drawRoundRect(Color.White.copy(alpha = 0.18f), topLeft = Offset((w - pw) / 2, ty), size = Size(pw, plate.size.height + 28f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(60f))
    drawText(plate, topLeft = Offset((w - plate.size.width) / 2, ty + 14f))
    // The brand line sits at a fixed distance from the bottom, whatever height the texts above
    // take.
    drawShareText(w, measurer, "ZenmeRex", TextStyle(Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold), h - 130f)
}

private fun DrawScope.drawShareText(w: Float, measurer: TextMeasurer, t: String, style: TextStyle, top: Float, maxWidth: Float = w - 160f): Float {
    // Lines are centred inside the layout, and the layout is centred on the canvas. With maxWidth
    // 1080 − 160 = 920, at least 80 px of margin remains on each side.
    val layout = measurer.measure(t, style.copy(textAlign = TextAlign.Center), constraints = androidx.compose.ui.unit.Constraints(maxWidth = maxWidth.toInt()))
    // Returns the bottom edge of the drawn text so the caller can stack the next block under it.
    drawText(layout, topLeft = Offset((w - layout.size.width) / 2, top)); return top + layout.size.height
}
