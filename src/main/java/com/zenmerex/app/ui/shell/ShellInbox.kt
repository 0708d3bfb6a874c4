package com.zenmerex.app.ui.shell

import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Handoff to the open ShellScreen: pending shares, attachments and navigation requests.
 */
class ShellInbox {
    val assistantProfile = MutableStateFlow<String?>(null)
    val attachments = MutableStateFlow<List<AttachmentSource>>(emptyList())
    /** Session to open. */
    val openSession = MutableStateFlow<String?>(null)
    /** Table to open. */
    val openTable = MutableStateFlow<String?>(null)
    /** App tab to open. */
    val openTab = MutableStateFlow<String?>(null)
    /** This screen was just opened from outside. */
    val fromOutside = MutableStateFlow(false)
    /** Open the assistant. */
    val openAssistant = MutableStateFlow(false)
    /** Open the assistant in talk mode. */
    val openAssistantTalk = MutableStateFlow(false)
    /** Section to open in the assistant drawer. */
    val openAssistantSession = MutableStateFlow<String?>(null)
    /** Actions delivered to the open ShellScreen. */
    val commands = MutableSharedFlow<ShellCommand>(extraBufferCapacity = 8)
    /** Screen navigation from outside, as a pair of flags. */
    val navigation = MutableStateFlow(false to false)
    // Assistant bar state for the drawer.
    val panelVisible = MutableStateFlow(true)
    val tabCount = MutableStateFlow(1)
    /** External shares: one stable id + text/files. */
    val shares = MutableStateFlow<List<IncomingShare>>(emptyList())

    /** Recently accepted share ids (at most 64); a repeated id is not accepted again. */
    private val shareIds = LinkedHashSet<String>()

    /**
     * Accepts one external share and adds it to [shares]. Returns the pending share with the same id if
     * there is one, null for an already handled id or an empty share, otherwise the new share.
     */
    fun offerShare(id: String, text: String, sources: List<AttachmentSource>): IncomingShare? {
        // Checked before the seen-id set, so offering a share that is still pending again returns
        // the same object rather than null.
        shares.value.firstOrNull { it.id == id }?.let { return it }
        if (id in shareIds || (sources.isEmpty() && text.isBlank())) return null
        shareIds += id
        // LinkedHashSet keeps insertion order, so first() is the oldest id; once a 65th id arrives
        // the oldest is dropped and could be accepted again.
        while (shareIds.size > 64) shareIds.remove(shareIds.first())
        // A new list is assigned rather than mutated in place, so the StateFlow sees a changed
        // value.
        return IncomingShare(id, text, sources).also { shares.value = shares.value + it }
    }

    /** Open the chat whose audio is playing. */
    fun openPlayingChat(chatId: String) {
        fromOutside.value = false
        openSession.value = chatId
    }

    /** Hand a journal to the open chat as a Markdown file named after [label]. */
    fun sendJournal(label: String, text: String) {
        val source = object : AttachmentSource {
            override fun copyInto(spool: File): AttachmentDraft {
                val file = File(spool, UUID.randomUUID().toString() + ".md").apply { writeText(text) }
                return AttachmentDraft(file.name, file, "$label.md", "text/markdown", file.length())
            }
        }
        attachments.value = attachments.value + source
    }

    /** Share handed off further: drop it from the pending list. */
    fun finishShare(id: String) {
        // The id stays in shareIds, so a finished share offered again is rejected.
        shares.value = shares.value.filterNot { it.id == id }
    }
}
