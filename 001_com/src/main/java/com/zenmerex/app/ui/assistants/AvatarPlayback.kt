package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.AssistantAvatars.Mood
import com.zenmerex.app.core.assistants.AssistantAvatars.Pack
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.voice.Speaker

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
