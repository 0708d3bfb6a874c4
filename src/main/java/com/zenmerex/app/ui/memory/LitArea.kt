package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.AreaLight
import com.zenmerex.app.core.memory.MemoryBlocks

// One lit area: what's asked, the answers given so far, the recipe, and the note derived from them.
// [note] derives from [answers] until it has been read ([noteRead]), after which it is null.
// [marks] is not memoized: it is re-derived from [answers] on every read.
internal data class LitArea(
    val area: String,
    val title: String,
    val own: Boolean,
    val asked: List<AreaLight.Sphere> = emptyList(),
    val answers: Map<String, AreaLight.Answer> = emptyMap(),
    val recipe: List<MemoryBlocks.Part>? = null,
    val token: Long = nextLitToken++,        // defaults to a fresh token from the shared counter
    val noteRead: Boolean = false,
) {
    // Marks derived from the current answers; re-derived live on each read.
    val marks: Map<String, Set<String>> get() = AreaLight.marks(answers)

    // The note for this area, or null once it has been read.
    val note: String? get() = if (noteRead) null else AreaLight.note(title, asked, answers)
}
