package com.zenmerex.app.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide update state: the latest update [note], when the last check ran ([checkedAt]),
 * requests to show the update history ([history]), and the registered [checker] that re-runs
 * the check.
 *
 * Two states, two shapes: [note] is an EVENT ("an update is available"); [checkedAt] is a FACT
 * ("this is when we last asked"). They are published independently, so keep them separate.
 *
 * Nothing here is persisted; it lives only as long as the process.
 */
object UpdateCenter {

    /** The kind of a [Note]. */
    enum class Kind { Info, Checking, Failed }

    /** @param onAction optional handler run for [action]. */
    data class Note(
        val text: String,
        val action: String? = null,
        val kind: Kind = Kind.Info,
        val onAction: (() -> Unit)? = null,
    )

    private val _note = MutableStateFlow<Note?>(null)
    val note: StateFlow<Note?> = _note
    /**
     * Passing null clears the note. A StateFlow drops a value equal to the current one, so an
     * identical Note set twice is delivered only once.
     */
    fun note(value: Note?) { _note.value = value }

    private val _checkedAt = MutableStateFlow<Long?>(null)
    val checkedAt: StateFlow<Long?> = _checkedAt
    fun checked(at: Long) { _checkedAt.value = at }

    /** Requests the update history page. A counter states "show it again" on every call;
     *  asking a StateFlow to move from true to true says nothing. */
    private val _history = MutableStateFlow(0)
    val history: StateFlow<Int> = _history
    /**
     * Only this call changes the counter, so any value above 0 means the history page was
     * requested at least once.
     */
    fun showHistory() { _history.value += 1 }

    // The currently registered update check, or null when none is registered. Read the live
    // value when the check is needed instead of keeping a snapshot of it.
    private val _checker = MutableStateFlow<(() -> Unit)?>(null)

    val checker: StateFlow<(() -> Unit)?> = _checker

    /**
     * Replaces any previously registered check; passing null unregisters it, after which readers
     * of checker see null.
     */
    fun register(check: (() -> Unit)?) {
        _checker.value = check
    }
}
