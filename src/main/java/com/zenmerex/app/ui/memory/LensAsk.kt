package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.AreaLight
import com.zenmerex.app.core.memory.SphereLenses

/**
 * What the sheet shows for one lens: the query, the spheres asked, their views
 * and the answers they gave.
 */
private data class LensAsk(
    val lens: SphereLenses.Lens,
    /** What was asked. */
    val query: String = "",
    /** The spheres the question went to. */
    val asked: List<AreaLight.Sphere> = emptyList(),
    /** The lens view per sphere key. */
    val views: Map<String, SphereLenses.View> = emptyMap(),
    /** What each sphere said back. */
    val answers: Map<String, AreaLight.Answer> = emptyMap(),
    /** Tells this ask apart from every earlier one; taken from a running counter by default. */
    val token: Long = nextLitToken++,
    /** Set once the note has been read. */
    val noteRead: Boolean = false,
) {
    /**
     * The reasons from [AreaLight.reasons], one per line. Null once the note has
     * been read, while any asked sphere has not answered yet, or when there are
     * no reasons.
     */
    val note: String?
        get() {
            // Once read, the note stays hidden for this ask; a new ask starts unread.
            if (noteRead) return null
            // No reason while any sphere is still away.
            if (asked.any { it.key !in answers }) return null
            // An empty reasons list gives null, not a blank string.
            return AreaLight.reasons(asked, answers, "линзы").takeIf { it.isNotEmpty() }?.joinToString("\n")
        }
}
