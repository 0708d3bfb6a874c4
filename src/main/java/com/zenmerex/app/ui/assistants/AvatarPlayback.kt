package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.AssistantAvatars.Mood
import com.zenmerex.app.core.assistants.AssistantAvatars.Pack
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.voice.Speaker
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Avatar playback state: the preview auditioner, a finite command accent
 * keyed by the chat's stable `localId`, and frame arithmetic.
 *
 * Manual preview outranks automatic facts. With motion on, a finite command
 * clip interrupts ordinary activity, then speaker facts resume lip-sync.
 * Time is injected through [now].
 */
class AvatarPlayback(val now: () -> Long = ::avatarNow) {

    data class Preview(
        val pose: Mood,
        val animated: Boolean,
        /** The extra sprite's id; [pose] is then a pin beneath it and the
         *  clip maths never see the extra. */
        val extra: String? = null,
    )

    /** What [frame] says to draw this instant: the [pose], the clip
     *  [index] if animated, [nextMs] until the current slot may change,
     *  and an optional [extra] sprite. */
    data class Frame(
        val pose: Mood,
        val index: Int? = null,
        val nextMs: Long? = null,
        val extra: String? = null,
    )

    var preview: Preview? by mutableStateOf(null)
        private set

    /** Bumped on every transition. */
    var revision by mutableStateOf(0L)
        private set

    private var previewAt = 0L
    private var commandAt: Long? = null
    private val seen = LinkedHashSet<String>()

    private val defaultPack: Pack
        get() = AssistantAvatars.pack("hk47-demo")!!

    fun preview(pose: Mood, animated: Boolean = false) {
        preview = Preview(pose, animated)
        previewAt = now()
        revision++
    }

    /** Audition the extra sprite over a neutral pin. */
    fun previewExtra(id: String) {
        preview = Preview(Mood.Neutral, false, extra = id)
        revision++
    }

    fun stop() {
        preview = null
        // The seen ids are kept, so a stopped row still cannot replay its accent.
        commandAt = null
        revision++
    }

    /** A new chat row earns exactly one command accent; a repeated
     *  `localId` cannot replay it. Only the latest 256 ids are kept. */
    fun confirmed(localId: String) {
        if (!seen.add(localId)) return
        // LinkedHashSet keeps insertion order, so the oldest id is evicted first and may later
        // earn an accent again.
        while (seen.size > 256) seen.remove(seen.first())
        commandAt = now()
        revision++
    }

    /** An animated preview clears itself once its clip has played once,
     *  measured on the pack's own clip duration. */
    fun expire(pack: Pack = defaultPack) {
        val p = preview ?: return
        if (!p.animated) return
        val elapsed = now() - previewAt
        // A pose without a sprite counts as zero length, so the preview clears on the first call.
        if (elapsed >= (pack.sprites[p.pose]?.durationMs ?: 0L)) {
            preview = null
            revision++
        }
    }

    /** Source → frame mapping: hidden → neutral; reduced motion → the
     *  manual or automatic pose as a still; manual preview; finite command
     *  clip; looping speaking clip; else the automatic pose.
     *  [automaticSince] is the start of the automatic pose's clip. */
    fun frame(
        at: Long,
        automatic: Mood,
        automaticSince: Long,
        motion: Boolean,
        visible: Boolean,
        pack: Pack = defaultPack,
    ): Frame {
        if (!visible) return Frame(Mood.Neutral)
        val manual = preview
        // Reduced motion skips the command accent and the speaking loop entirely.
        if (!motion) {
            return Frame(manual?.pose ?: automatic, extra = manual?.extra)
        }
        if (manual != null) {
            if (!manual.animated) return Frame(manual.pose, extra = manual.extra)
            val s = pack.sprites[manual.pose]
            // An animated preview that has outlasted its clip falls through to the command and
            // automatic sources even before expire clears it.
            if (s != null && at - previewAt < s.durationMs) {
                return clip(pack, manual.pose, at - previewAt, loop = false)
            }
        }
        commandAt?.let { start ->
            val dur = pack.sprites[Mood.Command]?.durationMs ?: 1600L
            if (at - start < dur) {
                return if (pack.sprites.containsKey(Mood.Command))
                    clip(pack, Mood.Command, at - start, loop = false)
                else Frame(Mood.Command, nextMs = dur - (at - start).coerceAtLeast(0))
            }
        }
        return if (automatic == Mood.Speaking && pack.sprites.containsKey(Mood.Speaking))
            clip(pack, Mood.Speaking, at - automaticSince, loop = true)
        else Frame(automatic)
    }

    private fun clip(pack: Pack, pose: Mood, elapsed: Long, loop: Boolean): Frame {
        val s = pack.sprites.getValue(pose)
        // A start later than `at` reads as the clip's first instant rather than a negative frame.
        val local = elapsed.coerceAtLeast(0)
        // A looping clip wraps on its duration, so with durationMs 1200 an elapsed 1450 plays as
        // 250.
        val t = if (loop) local % s.durationMs else local
        return Frame(
            pose,
            (t / s.frameMs).toInt().coerceIn(0, s.frames - 1),
            s.frameMs - (t % s.frameMs),
        )
    }

    companion object {
        /** The mood the avatar shows for the current chat facts, as
         *  classified by `Presence.ofChat`. */
        fun automatic(
            working: Boolean,
            speaker: Speaker.State?,
            account: String,
            session: String?,
        ): Mood = Presence.ofChat(
            working,
            Presence.speaks(speaker, account, session),
        ).pose.mood
    }
}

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
