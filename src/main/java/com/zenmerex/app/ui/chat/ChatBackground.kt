package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.LocalBubbleGlass
import com.zenmerex.app.ui.LocalShellWallpaper
import com.zenmerex.app.ui.glassHere
import com.zenmerex.app.ui.glassSource
import com.zenmerex.app.ui.glassSurface
import com.zenmerex.app.ui.emoji.rememberEmojiText
import com.zenmerex.app.ui.theme.GradientDirection
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.ui.theme.Wallpaper

import kotlin.math.roundToInt

/** Where the chat viewport sits in window coords; outgoing bubbles spread their gradient over it. */
val LocalChatViewport: ProvidableCompositionLocal<State<Rect>> = staticCompositionLocalOf { mutableStateOf(Rect.Zero) }

@Composable
fun Modifier.servicePill(): Modifier {
    // On a plain wallpaper the pill gets no backing at all.
    if (LocalChatStyle.current.look.wallpaper.isPlain) return this
    val glass = LocalBubbleGlass.current
    // 50 is a percentage of the shorter side, giving a capsule.
    val shape = RoundedCornerShape(50)
    return if (glassHere(glass)) {
        this.glassSurface(shape, MaterialTheme.colorScheme.background, glass = glass)
            .padding(horizontal = 8.dp, vertical = 2.dp)
    } else {
        // Without glass, a 72% opaque background keeps the text readable over the wallpaper.
        this.clip(shape).background(MaterialTheme.colorScheme.background.copy(alpha = 0.72f))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    }
}

@Composable
fun BoxScope.ChatBackdrop() {
    // When the shell already draws the wallpaper, the chat draws none of its own.
    if (!LocalShellWallpaper.current) {
        ChatWallpaper(modifier = Modifier.matchParentSize().glassSource(0f))
    }
}

/** Gives Material content inside the chat the chat's background as its background and surface colour. */
@Composable
fun ChatSurfaces(content: @Composable () -> Unit) {
    val bgArgb = LocalAppTokens.current?.bg
    if (bgArgb == null) { content(); return }
    val scheme = MaterialTheme.colorScheme
    // The copied scheme is rebuilt only when the outer scheme or the chat background changes.
    val local = remember(scheme, bgArgb) {
        scheme.copy(background = bgArgb, surface = bgArgb)
    }
    MaterialTheme(
        colorScheme = local,
        typography = MaterialTheme.typography,
        shapes = MaterialTheme.shapes,
        content = content,
    )
}

/**
 * Draws [wallpaper] (the chat's own by default): plain, colour, gradient, tiled pattern or image.
 * [small] is for thumbnails: smaller pattern tiles and lighter blur, and it is passed on to the
 * pattern and image loaders.
 */
@Composable
fun ChatWallpaper(
    wallpaper: Wallpaper = LocalChatStyle.current.look.wallpaper,
    modifier: Modifier = Modifier,
    small: Boolean = false,
) {
    val bg = LocalAppTokens.current?.bg ?: MaterialTheme.colorScheme.background
    val dark = LocalAppTokens.current?.dark ?: false
    when (wallpaper.kind) {
        Wallpaper.Kind.Plain -> Box(modifier.background(bg))
        Wallpaper.Kind.Color -> Box(modifier.background(wallpaper.colors.firstOrNull()?.let { Color(it) } ?: bg))
        Wallpaper.Kind.Gradient -> {
            val b = remember(wallpaper.colors) {
                // The mask keeps only the low 32 bits of the sign-extended ARGB int, so the
                // fallback has the same 0xAARRGGBB form as the entries in colors.
                gradientBitmap(wallpaper.colors.ifEmpty { listOf(bg.toArgb().toLong() and 0xFFFFFFFFL) })
            }
            Box(modifier.drawBehind { drawStretched(b) })
        }
        Wallpaper.Kind.Pattern -> {
            val mask = rememberPatternMask(wallpaper.pattern, small)
            val palette = wallpaper.colors.ifEmpty { listOf(0xFF6A58C0) }
            val grad = remember(palette) { gradientBitmap(palette) }          // tile fill
            val back = wallpaper.back
            val backImg = remember(back) { if (back.size >= 2) gradientBitmap(back) else null } // dark-mode field
            Box(modifier.drawWithCache {
                val intensity = wallpaper.intensity
                // Alpha is taken from the tile's red channel, scaled by intensity (weaker in light mode).
                val cf = ColorFilter.colorMatrix(if (dark) ColorMatrix(
                    floatArrayOf(
                        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                        intensity, 0f, 0f, 0f, 0f,
                    )) else ColorMatrix(
                    floatArrayOf(
                        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
                        intensity * 0.55f, 0f, 0f, 0f, 0f,
                    )))
                onDrawBehind {
                    if (dark) {
                        // Dark: its own ground (back) with the pattern over it.
                        if (backImg != null) drawStretched(backImg)
                        else drawRect((back.firstOrNull()?.let { Color(it) } ?: Color.Black))
                        if (mask != null) {
                            val layer = drawContext.canvas
                            // Without this layer the DstIn below would also cut away the back
                            // already drawn. Inside it, only the tile gradient is masked, and
                            // restore then composites the result over the back.
                            layer.saveLayer(androidx.compose.ui.geometry.Rect(Offset.Zero, size), Paint())
                            drawStretched(grad)                                 // tile fill…
                            drawTiles(mask, cf, BlendMode.DstIn, small)         // …masked by the pattern
                            layer.restore()
                        }
                    } else {
                        drawStretched(grad)                                     // light theme tile fill
                        if (mask != null) drawTiles(mask, cf, BlendMode.SrcOver, small)
                    }
                }
            })
        }
        Wallpaper.Kind.Image -> {
            val img = rememberWallpaperImage(wallpaper.image, small)
            // The bg fill shows while the image is still loading or if it is null.
            Box(modifier.background(bg), contentAlignment = Alignment.TopStart) {
                val blurMod = if (wallpaper.blur > 0f && img != null)
                    // Blur 1.0 gives 28dp, or 8dp on thumbnails. No blur is applied while the
                    // image is still null.
                    Modifier.blur((wallpaper.blur * (if (small) 8f else 28f)).dp, BlurredEdgeTreatment.Rectangle)
                else Modifier
                Box(Modifier.matchParentSize().then(blurMod).drawBehind {
                    val cf: ColorFilter? = null
                    if (img != null) drawCover(img, cf, BlendMode.SrcOver)
                })
                if (img != null && wallpaper.dim > 0f) {
                    // The dim is capped at 80% black so the image never fully disappears.
                    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = wallpaper.dim.coerceIn(0f, 0.8f))))
                }
            }
        }
    }
}

/** Tile the pattern mask across the canvas using [blend] (dark: DstIn over the gradient; light: SrcOver). */
private fun DrawScope.drawTiles(mask: ImageBitmap, cf: ColorFilter?, blend: BlendMode, small: Boolean) {
    // A thumbnail tile is 2.2× the canvas width, so the pattern keeps its look at small size.
    // Otherwise the tile width is the canvas width clamped to 400–520dp. A 360dp canvas gives
    // 400dp, 480dp gives 480dp and 800dp gives 520dp.
    val tilePx = if (small) size.width * 2.2f
    else 400.dp.toPx().coerceAtLeast(size.width.coerceAtMost(520.dp.toPx()))
    val w = tilePx
    // The tile height keeps the mask's aspect ratio. A 200×300 mask at a 400px tile is 600px tall.
    val h = mask.height * (tilePx / mask.width)
    // A zero-size canvas or mask would give a step of 0 and the loops below would never end.
    if (w < 1f || h < 1f) return
    val iw = w.roundToInt(); val ih = h.roundToInt()
    var y = 0f
    while (y < size.height) {
        var x = 0f
        while (x < size.width) {
            drawImage(mask, dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
                dstSize = IntSize(iw, ih), colorFilter = cf, blendMode = blend, filterQuality = FilterQuality.Medium)
            x += w
        }
        y += h
    }
}

/** Scale a bitmap to cover the full canvas, cropping the excess. */
private fun DrawScope.drawCover(image: ImageBitmap, cf: ColorFilter?, blend: BlendMode) {
    // The larger ratio fills both axes and centres the crop on the other. A 1000×2000 canvas over
    // a 1000×1000 image gives scale 2, a 500×1000 source and ox = 250.
    val scale = maxOf(size.width / image.width, size.height / image.height)
    // The clamp stops rounding from asking for more pixels than the image has.
    val iw = (size.width / scale).roundToInt().coerceIn(1, image.width)
    val ih = (size.height / scale).roundToInt().coerceIn(1, image.height)
    val ox = (image.width - iw) / 2; val oy = (image.height - ih) / 2
    drawImage(image, srcOffset = IntOffset(ox, oy), srcSize = IntSize(iw, ih),
        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
        colorFilter = cf, blendMode = blend, filterQuality = FilterQuality.Medium)
}

private fun DrawScope.drawStretched(image: ImageBitmap) {
    drawImage(image, dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()), filterQuality = FilterQuality.Medium)
}

/**
 * A 48×48 bitmap of [colors]: one colour is solid, two run top to bottom, more blend as blobs
 * around fixed points (up to four colours).
 */
fun gradientBitmap(colors: List<Long>): ImageBitmap {
    val n = 48
    val bmp = ImageBitmap(n, n)
    val cv = Canvas(bmp)
    val paint = Paint()
    val c = colors.map { Color(it) }
    // Blob centres (x,y in 0..1), one per colour.
    val blobs = listOf(
        Offset(0.80f, 0.10f), Offset(0.35f, 0.25f), Offset(0.20f, 0.90f), Offset(0.65f, 0.75f),
    )
    for (py in 0 until n) for (px in 0 until n) {
        // Each pixel samples at its centre, so with two colours y runs from 1/96 to 95/96 and
        // neither end colour is reached exactly.
        val x = (px + 0.5f) / n; val y = (py + 0.5f) / n
        val color = when (c.size) {
            1 -> c[0]
            2 -> lerp(c[0], c[1], y)                       // top to bottom
            else -> {                                      // inverse-distance³ blend → blobs
                var r = 0f; var g = 0f; var b = 0f; var wt = 0f
                // There are only four blob centres, so colours past the fourth are ignored rather
                // than indexing past the list.
                for ((i, col) in c.take(4).withIndex()) {
                    val d = (Offset(x, y) - blobs[i]).getDistance()
                    // At a blob centre the weight is 1/0.0008 = 1250, so that colour dominates
                    // there instead of the division overflowing.
                    val wgt = 1f / (d * d * d + 0.0008f)      // small epsilon avoids dividing by zero
                    r += col.red * wgt; g += col.green * wgt; b += col.blue * wgt; wt += wgt
                }
                Color(r / wt, g / wt, b / wt)
            }
        }
        paint.color = color
        cv.drawRect(androidx.compose.ui.geometry.Rect(px.toFloat(), py.toFloat(), px + 1f, py + 1f), paint)
    }
    return bmp
}

@Composable
fun Modifier.outgoingFill(shape: androidx.compose.ui.graphics.Shape, fallback: Color): Modifier {
    val chat = LocalChatStyle.current
    val colors = chat.look.outColors
    if (colors.size < 2) return this.clip(shape).background(colors.firstOrNull()?.let { Color(it) } ?: fallback)
    val viewport = LocalChatViewport.current
    val stops = remember(colors) { colors.map { Color(it) } }
    // Where this bubble sits in window coords — to offset the brush into the shared space.
    var origin by remember { mutableStateOf(Offset.Zero) }
    return this
        .onGloballyPositioned { origin = it.positionInWindow() }
        .clip(shape)
        .drawBehind {
            // Until a viewport with non-zero width is provided, each bubble spreads the gradient
            // over its own bounds only.
            val vp = viewport.value.takeIf { it.width > 0f } ?: androidx.compose.ui.geometry.Rect(origin, size)
            val (start, end) = when (chat.direction) {
                GradientDirection.Horizontal -> androidx.compose.ui.geometry.Offset(vp.left, vp.top) to androidx.compose.ui.geometry.Offset(vp.right, vp.top)
                GradientDirection.Vertical   -> androidx.compose.ui.geometry.Offset(vp.left, vp.top) to androidx.compose.ui.geometry.Offset(vp.left, vp.bottom)
                // The diagonal runs from bottom-left to top-right of the viewport.
                GradientDirection.Diagonal   -> androidx.compose.ui.geometry.Offset(vp.left, vp.bottom) to androidx.compose.ui.geometry.Offset(vp.right, vp.top)
            }
            // Brush in window coords, drawn into this bubble's local space.
            drawRect(brush = Brush.linearGradient(colors = stops, start = start - origin, end = end - origin))
        }
}

/**
 * Lays out [content] at the width its plain text needs, plus [padding] on both sides and at least
 * [minWidth]; without plain text or with unbounded width it takes the full max width.
 */
@Composable
fun HugWidth(
    markdown: String,
    style: androidx.compose.ui.text.TextStyle,
    padding: androidx.compose.ui.unit.Dp,
    modifier: Modifier = Modifier,
    minWidth: androidx.compose.ui.unit.Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    // The measurer caches up to 16 layouts, which is reused across measure passes.
    val measurer = rememberTextMeasurer(16)
    val plain = remember(markdown) { BubbleText.plain(markdown) }
    val annotated = rememberEmojiText(plain ?: AnnotatedString(""))
    val policy = remember(plain, measurer, annotated, style, padding, minWidth) {
        object : androidx.compose.ui.layout.MeasurePolicy {
            override fun androidx.compose.ui.layout.MeasureScope.measure(
                measurables: List<androidx.compose.ui.layout.Measurable>,
                constraints: Constraints,
            ): androidx.compose.ui.layout.MeasureResult {
                val padPx = padding.roundToPx() * 2
                val maxW = constraints.maxWidth
                // An infinite maxWidth cannot be passed as a fixed width to the child, so the
                // constraint is handed on unchanged.
                val target = if (plain == null || maxW == Constraints.Infinity) {
                    maxW   // no plain text / unbounded → leave at maxWidth
                } else {
                    val inner = maxW - padPx
                    // The text is measured against the width left after padding on both sides.
                    // With maxW 900px, 12px padding and text needing 300px, the target is 324px,
                    // raised to minWidth plus padding and clamped to the incoming constraints.
                    val w = BubbleText.hugPx(measurer, annotated, style, inner, 2.dp.roundToPx()) + padPx
                    maxOf(w, minWidth.roundToPx() + padPx).coerceIn(constraints.minWidth, maxW)
                }
                // Exactly the first child is measured, at a fixed width when the width is bounded,
                // so content must emit at least one layout node.
                val p = measurables.first().measure(
                    if (target == Constraints.Infinity) constraints
                    else constraints.copy(minWidth = target, maxWidth = target)
                )
                return layout(p.width, p.height) { p.place(0, 0) }
            }
        }
    }
    androidx.compose.ui.layout.Layout(content, modifier, policy)
}
