package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.assistants.AssistantAvatars.Mood
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Speaker

/**
 * One coherent answer to "what is this assistant doing right now?", computed from the signals we
 * already have (MachineTalk phase, chat working/speaking, attention, unread, mute).
 */
data class Presence(
    val activity: Activity = Activity.Idle,
    /** Needs the owner: a question in the chat, a message held back for decision, a failure or
     *  something new. */
    val attention: PresenceAttention? = null,
    val unread: Int = 0,
    /** Modifiers on the state: mic off, whole screen, do not disturb. */
    val marks: Set<Mark> = emptySet(),
    /** A one-shot tell — a command was just sent. */
    val reaction: Reaction? = null,
) {
    enum class Activity { Idle, Connecting, Listening, Hearing, Thinking, Speaking, Ended }
    enum class Mark { MicOff, WholeScreen, DoNotDisturb }
    enum class Reaction { Sent }

    /** Whether the assistant is in an active phase. */
    val busy: Boolean get() = activity != Activity.Idle && activity != Activity.Ended

    /**
     * The avatar pose this state implies — mood plus an optional GIF reaction.
     *
     * [Reaction.Sent] outranks everything; then the live activity; then attention; then marks.
     */
    val pose: Pose get() = when {
        // Sent outranks even Speaking: a command just sent shows Mood.Command over a talking
        // avatar.
        reaction == Reaction.Sent -> Pose(Mood.Command)
        // Every activity but Idle is decided before attention or marks, so attention and Do Not
        // Disturb only show while idle.
        activity == Activity.Speaking -> Pose(Mood.Speaking)
        activity == Activity.Listening || activity == Activity.Hearing -> Pose(Mood.Caring)
        activity == Activity.Thinking || activity == Activity.Connecting -> Pose(Mood.Thinking)
        // Ended also hides any attention; a finished session looks plain neutral.
        activity == Activity.Ended -> Pose(Mood.Neutral)
        // Attention holds a single value, so the order among these attention branches never
        // decides between them.
        attention == PresenceAttention.Failure -> Pose(Mood.Neutral, "sad")
        attention == PresenceAttention.Question || attention == PresenceAttention.HeldMessage ->
            Pose(Mood.Caring)
        // Something new gets a surprise; a do-not-disturb assistant only looks bored.
        attention == PresenceAttention.New -> Pose(Mood.Neutral, "surprised")
        // MicOff, WholeScreen and unread never change the pose; they only ride along in the state.
        marks.contains(Mark.DoNotDisturb) -> Pose(Mood.Neutral, "bored")
        else -> Pose(Mood.Neutral)
    }

    /**
     * speaks demands a non-null sessionId, so a call with no session never matches a speaker that
     * also lacks one.
     */
    companion object {
        /**
         * A live voice session: only the phase and the listening marks.
         */
        fun ofTalk(
            phase: MachineTalk.Phase,
            muted: Boolean = false,
            wholeScreen: Boolean = false,
        ): Presence {
            // Unavailable is treated exactly like Ended: same activity, no marks.
            val over = phase == MachineTalk.Phase.Ended || phase == MachineTalk.Phase.Unavailable
            return Presence(
                activity = when (phase) {
                    MachineTalk.Phase.Connecting -> Activity.Connecting
                    MachineTalk.Phase.Listening -> Activity.Listening
                    MachineTalk.Phase.Hearing -> Activity.Hearing
                    MachineTalk.Phase.Thinking -> Activity.Thinking
                    MachineTalk.Phase.Speaking -> Activity.Speaking
                    MachineTalk.Phase.Unavailable, MachineTalk.Phase.Ended -> Activity.Ended
                },
                marks = buildSet {
                    // An ended call shows no listening marks.
                    if (muted && !over) add(Mark.MicOff)
                    if (wholeScreen && !over) add(Mark.WholeScreen)
                },
            )
        }

        /**
         * A text chat. Speaking outranks listening, which outranks working.
         *
         * [doNotDisturb] adds the [Mark.DoNotDisturb] mark.
         */
        fun ofChat(
            working: Boolean,
            speaking: Boolean = false,
            listening: Boolean = false,
            attention: PresenceAttention? = null,
            unread: Int = 0,
            sent: Boolean = false,
            doNotDisturb: Boolean = false,
        ): Presence = Presence(
            activity = when {
                // Speaking wins when several flags are set; chat listening maps to Hearing, so a
                // chat never yields Listening or Connecting.
                speaking -> Activity.Speaking
                listening -> Activity.Hearing
                working -> Activity.Thinking
                else -> Activity.Idle
            },
            attention = attention,
            unread = unread,
            marks = if (doNotDisturb) setOf(Mark.DoNotDisturb) else emptySet(),
            reaction = if (sent) Reaction.Sent else null,
        )

        /** True when [speaker] is voicing THIS live session's account. */
        fun speaks(speaker: Speaker.State?, account: String, session: String?): Boolean =
            speaker is Speaker.State.Busy && speaker.speaking && speaker.sessionId != null &&
                speaker.sessionId == session && speaker.accountId == account
    }
}

/** Правило присутствия (чистое): где стоит ассистент на экране. */
fun PresencePoint.standing(layout: PresenceLayout, way: PillWay, stand: PresenceStand = PresenceStand.Left): PresencePoint = when {
    // Облик «в рамке» или стойка в углу — всегда в углу.
    layout == PresenceLayout.Comm || stand == PresenceStand.Corner -> corner()

    // Таблетка в авто-режиме, стоящая у края, вдавливается в него.
    layout == PresenceLayout.Pill && way == PillWay.Auto && atSide -> pressed()

    else -> this
}
