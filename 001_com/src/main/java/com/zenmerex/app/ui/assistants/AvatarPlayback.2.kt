package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.zenmerex.app.core.assistants.AssistantAvatars

import kotlin.math.roundToInt

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Monotonic tick clock for avatar animation timelines, in milliseconds.
 */
internal fun avatarNow(): Long = System.nanoTime() / 1_000_000

// One sprite cache shared by every avatar portrait unless a root provides another.
private val sharedAvatarSprites = AvatarSpriteCache()
public val LocalAvatarSprites: ProvidableCompositionLocal<AvatarSpriteCache> = staticCompositionLocalOf {
    sharedAvatarSprites
}

// Waits the given milliseconds between animation steps; plain `delay` unless a host
// provides another pause.
val LocalAvatarPause = staticCompositionLocalOf<suspend (Long) -> Unit> { { delay(it) } }

/**
 * The pose renderer: the mood's still, or the sprite timeline stepping between the pack's
 * cells. A still falls back to the neutral pose, and the plain portrait stands in when no
 * pose is loaded.
 */
@Composable
internal fun AnimatedAvatarPortrait(
    name: String,
    original: String?,
    size: Dp,
    playback: AvatarPlayback,
    automatic: AssistantAvatars.Mood = AssistantAvatars.Mood.Neutral,
    enabled: Boolean,
    motion: Boolean,
    visible: Boolean,
    cache: AvatarSpriteCache = LocalAvatarSprites.current,
    modifier: Modifier = Modifier,
    // Which avatar pack to draw.
    packId: String? = "hk47-demo",
    // Extra pose shown over the automatic still, or null.
    automaticExtra: String? = null,
) {
    val pause = LocalAvatarPause.current

    // Platform reader for the pack's asset bytes.
    val platformRead = rememberAvatarAssets()

    val pack = remember(enabled, packId, original) {
        if (enabled) AssistantAvatars.floatingPack(packId, original) else null
    }
    // A new holder is made whenever pack, visibility, cache or playback changes, and the effect
    // below is keyed on the holder, so any of these changes releases the old lease and acquires a
    // fresh one.
    val assetState = remember(pack, visible, cache, playback) { mutableStateOf<AvatarSpriteCache.Bundle?>(null) }

    // Holds a lease on the shared sprite cache while the seat is visible; leaving the
    // effect clears the assets and releases the lease.
    LaunchedEffect(assetState) {
        // With no pack or while hidden no lease is taken, and assets stay null.
        if (pack != null && visible) {
            val lease = cache.acquire(pack, platformRead)
            try {
                assetState.value = lease.await()
                awaitCancellation()
            } finally {
                // Cleared before the lease closes, so nothing draws from released assets; this
                // also runs when the effect is cancelled during await.
                assetState.value = null
                lease.close()
            }
        }
    }
    val assets = assetState.value

    // When the current automatic mood started, and the moment the timeline is drawn at.
    val automaticSince = remember(automatic, playback) { playback.now() }
    var at by remember(playback) { mutableStateOf(playback.now()) }

    // Because assets is a key, the loop restarts once sprites finish loading, after breaking out
    // while they were missing.
    LaunchedEffect(playback, playback.revision, automatic, pack, motion, visible, assets) {
        // Steps the timeline while visible; stops once a frame has nothing loaded to show
        // or no next step.
        if (pack == null || !visible) return@LaunchedEffect
        while (isActive) {
            playback.expire(pack)
            at = playback.now()
            val frame = playback.frame(at, automatic, automaticSince, motion, visible, pack)
            // A sprite frame whose sheet is not loaded yet ends stepping.
            if (
                frame.index != null &&
                assets?.sprites?.containsKey(frame.pose) != true
            ) {
                break
            }
            // Neither a still nor a sheet is loaded for this pose, so there is nothing to step
            // through.
            if (
                assets?.poses?.containsKey(frame.pose) != true &&
                assets?.sprites?.containsKey(frame.pose) != true
            ) {
                break
            }
            // A null delay means the frame is final, so the loop ends.
            val next = frame.nextMs ?: break
            pause(next)
        }
    }

    val frame = playback.frame(
        at,
        automatic,
        automaticSince,
        motion,
        visible,
        pack ?: AssistantAvatars.pack("hk47-demo")!!,
    ).let { requested ->
        if (
            requested.index != null &&
            assets?.sprites?.containsKey(requested.pose) != true
        ) {
            // An unloaded sprite frame falls back to a still: the requested pose during an
            // animated preview, otherwise the automatic mood.
            val preview = playback.preview
            AvatarPlayback.Frame(
                pose = if (preview?.animated == true) requested.pose else automatic,
            )
        } else {
            requested
        }
    }
    val sprite = frame.index?.let { assets?.sprites?.get(frame.pose) }
    // The standing extra only shows on the plain automatic still, outside previews and
    // sprite frames.
    val automaticExtra = automaticExtra.takeIf {
        playback.preview == null && frame.index == null && frame.pose == automatic
    }
    val extra = frame.extra ?: automaticExtra
    // Pose lookup order is the extra, then the mood's still, then the neutral still.
    val pose = extra?.let { assets?.extras?.get(it) }
        ?: assets?.poses?.get(frame.pose)
        ?: assets?.poses?.get(AssistantAvatars.Mood.Neutral)
    // An extra pose is labelled with its title from the pack; otherwise the mood's title.
    val label = extra?.let { pack?.extraPoses?.get(it) } ?: frame.pose.title

    if (sprite != null && pack != null) {
        val sheet = pack.sprites.getValue(frame.pose)
        // Not null here, because sprite is only set when frame.index is set.
        val index = frame.index!!
        // Draws the frame's cell of the sprite sheet over the whole box.
        Box(
            modifier
                .size(size)
                .semantics { contentDescription = "$name · ${frame.pose.title}" }
                .drawBehind {
                    // The cell is picked row-major, for example index 6 with 4 columns of 64 px
                    // reads from (128, 64).
                    drawImage(
                        sprite,
                        srcOffset = IntOffset(
                            index % sheet.columns * sheet.cell,
                            index / sheet.columns * sheet.cell,
                        ),
                        srcSize = IntSize(sheet.cell, sheet.cell),
                        dstSize = IntSize(this.size.width.roundToInt(), this.size.height.roundToInt()),
                        filterQuality = FilterQuality.High,
                    )
                },
        )
    } else if (pose != null) {
        FaceImage(pose, "$name · $label", modifier.size(size), quality = FilterQuality.High)
    } else {
        AssistantAvatar(name, original, size, modifier)
    }
}
