package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient

@Stable
class AssistantSettingsState(
    val client: HappierClient,
    val a: Assistants.Assistant,
) {
    // Set once the character draft has been built; see isDraftReady.
    lateinit var draft: CharacterDraft

    internal val isDraftReady: Boolean get() = this::draft.isInitialized

    lateinit var memory: AssistantMemoryControls

    var restarting by mutableStateOf(false)
    var askCharacter by mutableStateOf(false)

    /**
     * The character file as last loaded: null while not loaded yet, a failed
     * [Result] when loading it failed.
     */
    var characterFile by mutableStateOf<Result<String>?>(null)

    /** Counter for loads of the character file. */
    var characterRound by mutableIntStateOf(0)

    /**
     * Both start as null and stay null until a count is assigned.
     */
    var facts by mutableStateOf<Int?>(null)
    var schedules by mutableStateOf<Int?>(null)

    /** The character read from the loaded file ([Assistants.characterOf]); null while
     * the file is not loaded or failed to load. */
    val character: String? get() = characterFile?.getOrNull()?.let(Assistants::characterOf)

    /**
     * Reads memory and draft, both lateinit, so this throws until both are assigned; check
     * isDraftReady before reading it.
     */
    val busy: Boolean get() = memory.busy || restarting || draft.busy
}
