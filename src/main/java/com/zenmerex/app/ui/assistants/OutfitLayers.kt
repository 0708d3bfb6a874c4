package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.platform.reduceMotion
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws the layers of a given [outfit] around a face drawn by [face]:
 * back layer → face → front layer → hat. With motion allowed, the New Year
 * back layer breathes and cycles its front frames, Quiet wears a bobbing moon,
 * and Autumn / Winter / Quiet let particles fall when the presence look asks
 * for them.
 */
@Composable
fun OutfitLayers(
    outfit: Outfit,
    packId: String?,
    size: Dp,
    motion: Boolean,
    modifier: Modifier = Modifier,
    face: @Composable () -> Unit,
) {
    if (outfit == Outfit.None) {
        Box(modifier.size(size), contentAlignment = Alignment.Center) { face() }
        return
    }
    val density = LocalDensity.current
    // Rounds the raster size up to a multiple of 16 px, never below 16: 72.dp at density 2.625 is
    // 189 px, which becomes 192.
    val px = with(density) { (size.roundToPx() + 15) / 16 * 16 }.coerceAtLeast(16)
    val anchor = packId?.let { OutfitAnchors.packs[it] }
    val animate = motion && !reduceMotion()

    val back = rememberAvatarImage(outfitPath("${outfit.id}-back"), px)
    val front = rememberAvatarImage(outfitPath("${outfit.id}-front"), px)
    val pumpkins =
        if (outfit == Outfit.NewYear && animate) {
            (0..3).map { rememberAvatarImage(outfitPath("newyear-front-$it"), px) }
        } else {
            emptyList()
        }
    // Quiet wears its moon only while animating.
    val moon =
        if (outfit == Outfit.Quiet && animate) {
            rememberAvatarImage(outfitPath("dnd-moon"), px)
        } else {
            null
        }
    // The pack's hat anchor, used only when the outfit has a hat.
    val hat = anchor?.hat?.takeIf { outfit.hat }
    // The hat is rasterised at the size it is drawn, 0.62·scale of the box. The fallback of 1 is
    // never used, because no hat bitmap is loaded without a hat.
    val hatPx = hat?.let { (0.62f * px * it.scale).roundToInt().coerceAtLeast(1) } ?: 1
    val hatBitmap = hat?.let { rememberAvatarImage(outfitPath("${outfit.id}-hat"), hatPx) }

    val pieceSize = (px * 0.16f).roundToInt().coerceAtLeast(1)
    val snowing = animate && LocalPresenceLook.current.particles
    val particleRaster =
        (
            when (outfit) {
                Outfit.Autumn -> listOf("autumn-leaf-a", "autumn-leaf-b", "autumn-leaf-c")
                Outfit.Winter -> listOf("winter-flake")
                Outfit.Quiet -> listOf("dnd-z")
                else -> emptyList()
            }.takeIf { snowing } ?: emptyList()
        ).map { rememberAvatarImage(outfitPath(it), pieceSize) }.filterNotNull()
    var fallMs by remember { mutableLongStateOf(0L) }

    val fall = remember(outfit, px) { OutfitParticles(outfit, size <= 88.dp) }
    if (animate) {
        // Frame clock in milliseconds driving all outfit animations.
        LaunchedEffect(outfit) {
            while (true) {
                withInfiniteAnimationFrameMillis { fallMs = it }
            }
        }
    }

    // A hat reaching above the box shrinks the wrapper so it stays in view.
    val frontAbove = hat?.let { (0.47275f * it.scale - it.y).coerceAtLeast(0f) } ?: 0f
    // A hat reaching 0.25 of the box above the top gives a scale of 1 / 1.25 = 0.8.
    val wrapperScale = 1f / (1f + frontAbove)

    // The New Year back layer breathes about the sprite centre: a 4 s period, up to ×1.08.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(size)
                .graphicsLayer {
                    // Scale about the bottom so the shrunk wrapper stays anchored to the face.
                    scaleX = wrapperScale
                    scaleY = wrapperScale
                    transformOrigin = TransformOrigin(0.5f, 1f)
                },
            contentAlignment = Alignment.Center,
        ) {
            if (outfit == Outfit.NewYear && animate && back != null) {
                val phase = (fallMs % BEAT_MS).toDouble() / BEAT_MS
                // The sine runs over [-1, 1], so the scale swings between 0.92 and 1.08 and
                // returns to 1 at each period's start.
                val beatScale = 1f + 0.08f * sin(2 * kotlin.math.PI * phase).toFloat()
                Canvas(Modifier.size(size)) {
                    scale(beatScale) { drawImage(back, dstSize = wholeSize()) }
                }
            } else if (back != null) {
                Canvas(Modifier.size(size)) { drawImage(back, dstSize = wholeSize()) }
            }
            face()
            Canvas(Modifier.size(size)) {
                val s = this.size.width
                // Particles fall behind the front layer.
                if (animate && particleRaster.isNotEmpty()) {
                    fall.draw(this, fallMs, s, particleRaster)
                }
                // dy is a fraction of the canvas width.
                val dy = (anchor?.dy ?: 0f) * s
                // Outside an animated New Year, the chest layer is the moon if loaded, else the
                // front layer. In New Year it steps one frame every 400 ms through frames 0..3 and
                // falls back to the front layer while a frame is null.
                val chest = if (pumpkins.isNotEmpty()) pumpkins[((fallMs / 400) % 4).toInt()] ?: front else moon ?: front
                // The moon's slow bob: a 3.2 s period, 0.02·width.
                val bob =
                    if (moon != null) {
                        0.02f * s * sin(2 * kotlin.math.PI * ((fallMs % BOB_MS).toDouble() / BOB_MS)).toFloat()
                    } else {
                        0f
                    }
                if (chest != null) translate(top = dy + bob) { drawImage(chest, dstSize = wholeSize()) }
                if (hat != null && hatBitmap != null) {
                    val h = 0.62f * s * hat.scale
                    val pivot = Offset(hat.x * s, hat.y * s)
                    rotate(hat.rotate, pivot = pivot) {
                        drawImage(
                            hatBitmap,
                            dstOffset = IntOffset((pivot.x - h * 0.5f).roundToInt(), (pivot.y - h * 0.7625f).roundToInt()),
                            dstSize = IntSize(h.roundToInt(), h.roundToInt()),
                        )
                    }
                }
            }
        }
    }
}

private fun outfitPath(name: String): List<String> = listOf(AssistantAvatars.asset("outfit-$name"))

private const val BEAT_MS = 4000L
private const val BOB_MS = 3200L

/**
 * Each dimension is at least 1 px, even on an empty canvas.
 */
private fun DrawScope.wholeSize(): IntSize = IntSize(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1))
