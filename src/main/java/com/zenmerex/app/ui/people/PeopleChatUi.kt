/*
 * Holds the mutable screen state of one people conversation as plain properties with no methods,
 * so callers read and write the fields directly. Each property is snapshot state, so a write
 * schedules recomposition of the composables that read it. @Stable tells Compose that changes to
 * these properties are reported through that snapshot state.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.video.RecordTrouble

/**
 * The screen state of one people conversation, each field backed by Compose snapshot state.
 */
@Stable
internal class PeopleChatUi {
    var dropping by mutableStateOf<PeopleOutbox.Outgoing?>(null)
    var droppingUnsent by mutableStateOf<PeopleOutbox.Outgoing?>(null)
    var freshTarget by mutableStateOf<Long?>(null)
    var unreadAfter by mutableStateOf<Long?>(null)
    var cursorTaken by mutableStateOf(false)
    var membersOpen by mutableStateOf(false)
    var cardOf by mutableStateOf<String?>(null)
    var personOpen by mutableStateOf(false)
    var typingSentAt by mutableStateOf(0L)
    /** Seqs of replies below the visible part of the conversation. */
    var belowSeqs by mutableStateOf<Set<Long>>(emptySet())
    var seenUpTo by mutableStateOf(0L)

    var notice by mutableStateOf<String?>(null)
    var recordNote by mutableStateOf<RecordTrouble?>(null)
    var askingKeptDrop by mutableStateOf<Pair<String, Long>?>(null)
    var info by mutableStateOf<String?>(null)
    var highlight by mutableStateOf<String?>(null)
    var forwarding by mutableStateOf<ForwardRef?>(null)
    /**
     * A null set and an empty set are distinct values here, so code reading this must check for
     * null separately from checking for emptiness.
     */
    var selecting by mutableStateOf<Set<String>?>(null)
    var ready by mutableStateOf(false)
    var deleting by mutableStateOf<People.Message?>(null)
    var editing by mutableStateOf<People.Message?>(null)
    /** The draft set aside while a message is being edited. */
    var stashed by mutableStateOf<TextFieldValue?>(null)
    var readersOf by mutableStateOf<People.Message?>(null)
    var reactorsOf by mutableStateOf<List<Reaction>?>(null)
    var placed by mutableStateOf(false)
    var touched by mutableStateOf(false)

    var knownSeq by mutableStateOf<Long?>(null)
    var readSent by mutableStateOf(0L)
    var picked by mutableStateOf<String?>(null)
    /**
     * The nullable Boolean gives three states: null, true and false.
     */
    var muteWanted by mutableStateOf<Boolean?>(null)
    var muteWriting by mutableStateOf(false)
    var freshWords by mutableStateOf<TextRange?>(null)
}
