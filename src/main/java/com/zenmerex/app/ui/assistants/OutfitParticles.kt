/*
 * Draws the short-lived sprites for one outfit, and is meant to be called once per frame with the
 * current time in milliseconds. Each call schedules the first spawn on its first run, drops
 * expired particles, and adds at most one particle once the spawn time has passed. It then draws
 * every survivor from its age fraction t. Positions and sizes are kept as fractions of s, so the
 * same state scales to any drawing size.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.core.assistants.Outfit
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * In‑scene particles for an outfit: snow drifting down in winter, leaves
 * tumbling in autumn, pollen rising otherwise.
 */
internal class OutfitParticles(private val outfit: Outfit, small: Boolean) {
    /**
     * One particle: spawn time and lifetime in ms, image index, and seed, which the winter branch
     * uses as a sine phase in radians.
     */
    private data class One(
        val at: Long,      // fall start (ms)
        val life: Long,
        val x: Float,      // relative to width
        val size: Float,   // relative to width
        val image: Int,
        val seed: Int,
    )

    private val alive = ArrayList<One>()
    /**
     * -1 means not yet scheduled; the first draw sets it from its own now.
     */
    private var next = -1L
    private var count = 0
    /**
     * Cap on live particles. When the cap is reached, the spawn is skipped but next still
     * advances, so the free slot waits a full interval.
     */
    private val most = when (outfit) {
        Outfit.Winter -> if (small) 2 else 5
        Outfit.Autumn -> 2 // фоновый лист — редкостью, не массой
        else -> 2          // пылинок не плодим: они парят малым числом
    }

    fun draw(scope: DrawScope, now: Long, s: Float, images: List<ImageBitmap>) {
        // first spawn comes after 300 ms (1.5 s in autumn).
        if (next < 0) next = now + if (outfit == Outfit.Autumn) 1500 else 300
        // Expired particles are removed before spawning, so a replacement can be added in the same
        // frame.
        alive.removeAll { now - it.at >= it.life }
        if (now >= next) {
            // The seed is the value before the increment, while One stores the incremented count;
            // the first spawn uses Random(0), seed 1 and, in autumn, image 1 % 3 = 1.
            val r = Random(count++)
            // осень — отдельный лист: спавн реже, и не позже чем через ~8 с.
            if (alive.size < most) alive.add(
                when (outfit) {
                    Outfit.Winter -> One(now, 4_000 + r.nextLong(2000), r.nextFloat(), 0.06f + r.nextFloat() * 0.04f, 0, count)
                    // Autumn x lies in 0.15..0.85 of s, and images cycle through 0, 1, 2.
                    Outfit.Autumn -> One(now, 2_800, 0.15f + r.nextFloat() * 0.7f, 0.16f, count % 3, count)
                    else -> One(now, 2_200, 0.70f, 0.16f, 0, count)
                },
            )
            // The autumn gap is 5000..7999 ms from the already incremented count; other outfits
            // use a fixed 1100 ms.
            next = now + if (outfit == Outfit.Autumn) 5_000L + Random(count).nextLong(3000) else 1100L
        }
        for (p in alive) {
            // A missing image skips drawing only; the particle stays alive until it expires.
            val img = images.getOrNull(p.image) ?: continue
            val t = ((now - p.at).toFloat() / p.life).coerceIn(0f, 1f)
            val sz = p.size * s
            when (outfit) {
                Outfit.Winter -> {
                    // The particle moves linearly from -0.05·s down to 0.82·s over its life.
                    val y = -0.05f * s + t * 0.87f * s
                    // Sideways sway has a 2000 ms period and an amplitude of 0.05·s.
                    val drift = 0.05f * s * sin(2.0 * Math.PI * (now - p.at) / 2000.0 + p.seed).toFloat()
                    val x = p.x * s + drift
                    // The particle fades over its last 300 ms; with life 4000 and age 3850, alpha
                    // is 150/300 = 0.5.
                    val alpha = ((p.life - (now - p.at)) / 300f).coerceIn(0f, 1f)
                    scope.drawImage(img, dstOffset = IntOffset((x - sz / 2).roundToInt(), (y - sz / 2).roundToInt()),
                        dstSize = IntSize(sz.roundToInt().coerceAtLeast(1), sz.roundToInt().coerceAtLeast(1)), alpha = alpha)
                }
                Outfit.Autumn -> {
                    // лист падает с замедлением (easeOut по вертикали),
                    // раскачивается вбок и кувыркается.
                    val fall = 1f - (1f - t) * (1f - t)
                    val y = -0.10f * s + fall * 0.9f * s
                    val side = 0.12f * s * sin(2.0 * Math.PI * (now - p.at) / 1400.0).toFloat()
                    val x = p.x * s + side
                    val alpha = ((p.life - (now - p.at)) / 400f).coerceIn(0f, 1f)
                    // The sprite rotates around its own centre, up to 200° by the end of its life.
                    scope.withTransform({ rotate(200f * t, Offset(x, y)) }) {
                        drawImage(img, dstOffset = IntOffset((x - sz / 2).roundToInt(), (y - sz / 2).roundToInt()),
                            dstSize = IntSize(sz.roundToInt().coerceAtLeast(1), sz.roundToInt().coerceAtLeast(1)), alpha = alpha)
                    }
                }
                else -> {
                    // пыльца чуть растёт и уплывает вверх и в сторону.
                    val grow = 0.7f + 0.4f * t
                    val driftX = 0.06f * s * t
                    val rise = 0.20f * s * t
                    val x = 0.70f * s + driftX
                    val y = 0.18f * s - rise
                    // гаснет во второй половине жизни
                    val alpha = if (t < 0.5f) 1f else (1f - (t - 0.5f) * 2f)
                    val sizePx = sz * grow
                    scope.drawImage(img, dstOffset = IntOffset((x - sizePx / 2).roundToInt(), (y - sizePx / 2).roundToInt()),
                        dstSize = IntSize(sizePx.roundToInt().coerceAtLeast(1), sizePx.roundToInt().coerceAtLeast(1)), alpha = alpha)
                }
            }
        }
    }
}
