package com.zenmerex.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import java.util.LinkedHashMap

import kotlin.jvm.Volatile
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen

/**
 * Кадр помощнику: приложение рисует себя в GraphicsLayer. Слои группируются
 * по хостам: «экран» = свой хост, оверлеи (окна) рисуются поверх его корня.
 * Если подходящих слоёв нет, take() возвращает null.
 */
object ScreenCapture {
    var on by mutableStateOf(false)

    internal class Part(
        val layer: GraphicsLayer,
        val overlay: Boolean,
        val host: Any?,
    ) {
        @Volatile var origin: Offset = Offset.Zero

        @Volatile var size: IntSize = IntSize.Zero
        var order: Long = 0 // порядок появления — стеки окон рисуются по нему
    }

    private val lock = Any()
    private val parts = LinkedHashMap<Any, Part>()
    private var counter = 0L

    internal fun add(key: Any, part: Part) {
        synchronized(lock) {
            counter += 1
            // Re-adding a key gives it a new, higher order, so it draws on top.
            part.order = counter
            parts[key] = part
        }
    }

    internal fun remove(key: Any) {
        synchronized(lock) { parts.remove(key) }
    }

    /** Макс. сторона кадра в пикселях. */
    const val MAX_SIDE = 1440

    /**
     * Снимок частей хоста: корень — самая большая не-оверлейная часть,
     * оверлеи рисуются поверх затемнения в порядке появления, в координатах
     * относительно корня. Части других хостов не входят.
     */
    suspend fun take(host: Any?, maxSide: Int = MAX_SIDE): ImageBitmap? = withContext(Dispatchers.Main) {
        // Copy under the lock so add/remove can run during drawing. Hosts are compared by
        // identity, and zero-size parts are skipped.
        val mine = synchronized(lock) { parts.values.filter { it.host === host && it.size.width > 0 && it.size.height > 0 } }
        // The root is the largest non-overlay part by area, using Long so the product cannot
        // overflow Int. With no such part, take() returns null.
        val root = mine.filter { !it.overlay }.maxByOrNull { it.size.width.toLong() * it.size.height } ?: return@withContext null
        val base = root.layer.toImageBitmap().drawable()
        // Only downscales, never enlarges. For a 2880x1800 root and maxSide 1440, scale is 0.5 and
        // the frame is 1440x900.
        val scale = minOf(1f, maxSide.toFloat() / maxOf(base.width, base.height))
        val out = ImageBitmap(
            (base.width * scale).roundToInt().coerceAtLeast(1),
            (base.height * scale).roundToInt().coerceAtLeast(1),
        )
        val canvas = Canvas(out)
        val paint = Paint()
        canvas.drawImageRect(
            base,
            IntOffset.Zero, IntSize(base.width, base.height),
            IntOffset.Zero, IntSize(out.width, out.height),
            paint,
        )
        val over = mine.filter { it.overlay }.sortedBy { it.order }
        if (over.isNotEmpty()) {
            // The scrim is drawn only when there are overlays.
            canvas.drawRect(Rect(0f, 0f, out.width.toFloat(), out.height.toFloat()), Paint().apply { color = Color.Black.copy(alpha = 0.32f) })
        }
        over.forEach { o ->
            val img = runCatching { o.layer.toImageBitmap().drawable() }.getOrNull() ?: return@forEach
            // Overlay offsets are relative to the root and scaled like the base.
            val x = ((o.origin.x - root.origin.x) * scale).roundToInt()
            val y = ((o.origin.y - root.origin.y) * scale).roundToInt()
            canvas.drawImageRect(
                img,
                IntOffset.Zero, IntSize(img.width, img.height),
                IntOffset(x, y), IntSize((img.width * scale).roundToInt().coerceAtLeast(1), (img.height * scale).roundToInt().coerceAtLeast(1)),
                paint,
            )
        }
        out
    }
}

/** Host that capture parts register under; null unless provided. */
public val LocalTalkHost: ProvidableCompositionLocal<Any?> = staticCompositionLocalOf { null }

/**
 * While [ScreenCapture.on] is set, registers this composable as a capture part:
 * its content is recorded into a graphics layer and its on-screen origin and
 * size are tracked. Otherwise the modifier is returned unchanged.
 */
@Composable
public fun Modifier.screenPart(overlay: Boolean = false): Modifier {
    if (!ScreenCapture.on) return this
    val layer = rememberGraphicsLayer()
    val host = LocalTalkHost.current
    // Stable identity for this part's registration.
    val key = remember { Any() }
    // A new part is built whenever the layer or host changes, so the effect below re-registers it
    // under the same key.
    val part = remember(layer, host) { ScreenCapture.Part(layer, overlay, host) }
    DisposableEffect(part) {
        ScreenCapture.add(key, part)
        onDispose { ScreenCapture.remove(key) }
    }
    // If the screen position cannot be read, origin falls back to Offset.Zero.
    return this
        .onGloballyPositioned { c ->
            part.origin = runCatching { c.positionOnScreen() }.getOrDefault(Offset.Zero)
            part.size = c.size
        }
        .drawWithContent {
            // Content is drawn only through the layer, so what appears on screen is exactly what
            // the layer holds for capture.
            layer.record { this@drawWithContent.drawContent() }
            drawLayer(layer)
        }
}
