package com.zenmerex.app.ui.assistants

import kotlinx.coroutines.flow.StateFlow

/**
 * What the face sheet reads and writes for one assistant: the chosen pack and
 * whether motion is on.
 */
interface FaceChoices {
    /** Changes whenever a choice changes, so a row can re-read its own state. */
    val changes: StateFlow<*>

    /** The faces this assistant can choose between. */
    fun packs(avatar: String?): List<Pair<String, String>>

    /** The chosen pack, or null when none is chosen. */
    fun pack(key: String, avatar: String?): String?

    fun setPack(key: String, pack: String?)

    /** Whether motion is on for this assistant. */
    fun motion(key: String): Boolean

    /**
     * Like [setPack], a change here should make [changes] emit so each row re-reads its motion
     * state.
     */
    fun setMotion(key: String, on: Boolean)
}
