/*
 * Builds and searches an index of the attachments and web links shared in one chat, with each item
 * placed on a tab. Each builder takes messages that resolve synchronously through contents.shown
 * and resolveNow and skips the rest. It turns every attachment into a tab-classified entry and
 * every web link in the text into a Links entry, then sorts the entries by time and sequence,
 * newest first. Entries are keyed by a string id in a LinkedHashMap, so a repeated id replaces the
 * earlier entry. The checkActive callback runs before each item and attachment, so an exception it
 * throws ends the build early.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.text.SafeLinks
import java.util.Locale

/**
 * Index of the files, media and links shared in a chat, sorted newest first.
 */
data class ChatSharedMedia(
    val chat: ChatRef,
    val entries: List<SharedMediaEntry>,
) {
    /**
     * Computed once at construction from Files-tab entries only, with blanks dropped, duplicates
     * removed and the rest in natural string order; for example the formats "zip", "pdf", "",
     * "pdf" give ["pdf", "zip"].
     */
    val formats: List<String> = entries
        .filter { it.tab == SharedMediaTab.Files }
        .map { it.format }
        .filter(String::isNotBlank)
        .distinct()
        .sorted()

    /**
     * This is a getter, so the list is filtered again on every access and is not cached.
     */
    val music: List<SharedMediaEntry>
        get() = entries.filter { it.tab == SharedMediaTab.Music }

    /**
     * Keeps the entries of the given tab whose text contains every whitespace-separated query
     * token, ignoring case. An empty or blank query yields no tokens, and all() on an empty list
     * is true, so every entry of the tab is returned.
     */
    fun matching(
        tab: SharedMediaTab,
        query: String,
        format: String = "",
        checkActive: () -> Unit = {}
    ): List<SharedMediaEntry> {
        // The format filter applies only to the Files tab; a format passed with any other tab has
        // no effect.
        val normalizedFormat = if (tab == SharedMediaTab.Files) format else ""
        // Lowercasing with Locale.ROOT keeps matching independent of the device locale; for
        // example, " Report  PDF" becomes the tokens ["report", "pdf"].
        val filters = query.trim().lowercase(Locale.ROOT)
            .split(Regex("\\s+"))
            .filter(String::isNotBlank)
        return entries.filter { entry ->
            checkActive()
            entry.tab == tab &&
                (normalizedFormat.isBlank() || entry.format == normalizedFormat) &&
                filters.all { filter ->
                    val haystack = buildString {
                        // The fields are joined with spaces, and tokens never contain whitespace,
                        // so a token cannot match across the boundary between two fields; the
                        // haystack is rebuilt for every token of every entry.
                        append(entry.name)
                        append(' ')
                        append(entry.caption)
                        append(' ')
                        append(entry.format)
                        append(' ')
                        append(entry.attachment?.mimeType.orEmpty())
                    }.lowercase(Locale.ROOT)
                    haystack.contains(filter)
                }
        }
    }

    companion object {
        /**
         * The order of checks decides the tab. A round name wins first, and a GIF (by mime or a
         * ".gif" suffix) is caught before the Image check. For example, "a.GIF" with kind Image
         * goes to Gif, not Media. Only non-image, non-video files reach PlayKind, where null means
         * Files.
         */
        fun agentTab(name: String, mime: String?, kind: AttachmentKind): SharedMediaTab {
            if (MediaRefs.isRound(name)) return SharedMediaTab.Voice
            val normalizedMime = mime?.lowercase(Locale.ROOT)
            val isGif = normalizedMime == "image/gif" || name.lowercase(Locale.ROOT).endsWith(".gif")
            return when {
                isGif -> SharedMediaTab.Gif
                kind == AttachmentKind.Image || kind == AttachmentKind.Video -> SharedMediaTab.Media
                else -> when (PlayKind.file(name, mime)) {
                    PlayKind.Voice, PlayKind.Round -> SharedMediaTab.Voice
                    PlayKind.Music -> SharedMediaTab.Music
                    null -> SharedMediaTab.Files
                }
            }
        }

        /**
         * Agent chats: only AgentText and User items are indexed, and User items with a non-null
         * state are skipped. An entry is marked mine only for a User item whose from is null.
         */
        internal fun agent(
            contents: SessionMessageContents,
            items: List<ChatItem>,
            checkActive: () -> Unit = {}
        ): ChatSharedMedia {
            val entries = LinkedHashMap<String, SharedMediaEntry>()
            for (item in items) {
                checkActive()
                val text = when (item) {
                    is ChatItem.AgentText -> item.createdAt to false
                    is ChatItem.User -> {
                        if (item.state != null) continue
                        item.createdAt to (item.from == null)
                    }
                    else -> continue
                }
                val (at, local) = text
                val content = contents.shown(item.key) ?: continue
                val resolved = contents.resolveNow(content.message) as? ActionOutcome.Completed ?: continue
                val value = resolved.value ?: continue
                for (file in value.attachments) {
                    checkActive()
                    val tab = agentTab(file.name, file.mimeType, file.kind)
                    // The id combines the message identity with the attachment handle, so the same
                    // file seen twice keeps one entry; the later write wins.
                    val id = "${value.message.idKind}:${value.message.id}:file:${file.handle.id.value}"
                    // For attachments, seq comes from the media address, or 0 if there is none;
                    // links below use the item's own seq instead.
                    val media = contents.mediaAddress(file.handle)
                    entries[id] = SharedMediaEntry(
                        id = id,
                        messageKey = item.key,
                        message = value.message,
                        at = at,
                        seq = media?.seq ?: 0L,
                        tab = tab,
                        name = file.name,
                        caption = value.text,
                        attachment = file,
                        video = tab == SharedMediaTab.Media && file.kind == AttachmentKind.Video,
                        mine = local
                    )
                }
                val seq = (item as? ChatItem.User)?.seq ?: (item as? ChatItem.AgentText)?.seq ?: 0L
                for (url in SafeLinks.webLinks(value.text)) {
                    checkActive()
                    val id = "${value.message.idKind}:${value.message.id}:link:$url"
                    entries[id] = SharedMediaEntry(
                        id = id,
                        messageKey = item.key,
                        message = value.message,
                        at = at,
                        seq = seq,
                        tab = SharedMediaTab.Links,
                        name = url,
                        caption = value.text,
                        url = url,
                        mine = local
                    )
                }
            }
            checkActive()
            // sortedWith is stable, so entries with equal at and seq keep their first-insertion
            // order from the map.
            return ChatSharedMedia(
                chat = contents.chat,
                entries = entries.values.sortedWith(
                    compareByDescending<SharedMediaEntry> { it.at }
                        .thenByDescending { it.seq }
                )
            )
        }

        /**
         * People chats: rows from previous are reused only when it belongs to the same chat. The
         * message is still resolved, because its message and revision are compared with the cached
         * row. The result's rows cover only the messages passed in this call, so rows for dropped
         * messages are not carried forward.
         */
        internal fun people(
            contents: SessionMessageContents,
            messages: List<People.Message>,
            previous: ChatSharedMedia? = null,
            checkActive: () -> Unit = {}
        ): ChatSharedMedia {
            val entries = LinkedHashMap<String, SharedMediaEntry>()
            val cached = previous?.takeIf { it.chat == contents.chat }?.peopleRows.orEmpty()
            val rows = LinkedHashMap<String, PeopleRow>()
            for (item in messages) {
                checkActive()
                val content = contents.shown(item.id) ?: continue
                val value = (contents.resolveNow(content.message) as? ActionOutcome.Completed)?.value ?: continue
                val old = cached[item.id]?.takeIf {
                    it.message == value.message &&
                        it.revision == value.revision &&
                        it.at == item.at &&
                        it.seq == item.seq &&
                        it.files == item.files
                }
                // A row reused from the cache copies its entries without looking up files again;
                // any difference in message, revision, at, seq or file list forces a rebuild.
                if (old != null) {
                    rows[item.id] = old
                    for (entry in old.entries) entries[entry.id] = entry
                    continue
                }
                val rowEntries = ArrayList<SharedMediaEntry>()
                // Files are keyed by their sealed handle for this message id, so each attachment
                // looks up its file by handle. An attachment with no matching file is skipped, and
                // if two files share a handle the last one is kept.
                val files = contents.peopleFiles(value).associateBy { contents.sealedHandle(it.blob, item.id) }
                for (file in value.attachments) {
                    checkActive()
                    val people = files[file.handle] ?: continue
                    // Voice or round is tested before image or video, so a round video lands on
                    // Voice. GIF is tested after image, so a file flagged as both lands on Media.
                    val tab = when {
                        people.isVoice || people.isRound -> SharedMediaTab.Voice
                        people.isImage || people.isVideo -> SharedMediaTab.Media
                        people.isGifFile -> SharedMediaTab.Gif
                        AudioTags.isAudio(people.name, people.mime) -> SharedMediaTab.Music
                        else -> SharedMediaTab.Files
                    }
                    val id = "${value.message.idKind}:${value.message.id}:file:${file.handle.id.value}"
                    rowEntries.add(
                        SharedMediaEntry(
                            id = id,
                            messageKey = item.id,
                            message = value.message,
                            at = item.at,
                            seq = item.seq,
                            tab = tab,
                            name = file.name,
                            caption = value.text,
                            attachment = file,
                            durationMs = people.durationMs?.toLong(),
                            video = people.isVideo && !people.isRound,
                            mine = item.mine
                        )
                    )
                }
                for (url in SafeLinks.webLinks(value.text)) {
                    checkActive()
                    rowEntries.add(
                        SharedMediaEntry(
                            id = "${value.message.idKind}:${value.message.id}:link:$url",
                            messageKey = item.id,
                            message = value.message,
                            at = item.at,
                            seq = item.seq,
                            tab = SharedMediaTab.Links,
                            name = url,
                            caption = value.text,
                            url = url,
                            mine = item.mine
                        )
                    )
                }
                // The row is stored even when it has no entries, so an unchanged message with
                // nothing to index is not resolved into files again.
                rows[item.id] = PeopleRow(
                    message = value.message,
                    revision = value.revision,
                    at = item.at,
                    seq = item.seq,
                    files = item.files,
                    entries = rowEntries
                )
                for (entry in rowEntries) entries[entry.id] = entry
            }
            checkActive()
            // peopleRows is declared in the class body, not the constructor, so it is excluded
            // from equals, hashCode and copy; a copy starts with empty rows.
            return ChatSharedMedia(
                chat = contents.chat,
                entries = entries.values.sortedWith(compareByDescending<SharedMediaEntry> { it.at }.thenByDescending { it.seq })
            ).also { it.peopleRows = rows }
        }

        /** Строит музыку канала Agent. Не открывающиеся сообщения пропускаются. */
        internal fun agentMusic(
            contents: SessionMessageContents,
            items: List<ChatItem>,
            checkActive: () -> Unit = {},
        ): ChatSharedMedia {
            // Keeps only attachments that PlayKind classifies as Music. Unlike agent, it does not
            // skip User items that have a state, and it leaves mine and video at their defaults.
            val result = LinkedHashMap<String, SharedMediaEntry>()
            items.forEach { item ->
                checkActive()
                val shown = contents.shown(item.key) ?: return@forEach
                val outcome = contents.resolveNow(shown.message) as? ActionOutcome.Completed ?: return@forEach
                val c = outcome.value ?: return@forEach
                val at = when (item) {
                    is ChatItem.AgentText -> item.createdAt
                    is ChatItem.User -> item.createdAt
                    else -> return@forEach
                }
                c.attachments.forEach { a ->
                    checkActive()
                    if (PlayKind.file(a.name, a.mimeType) != PlayKind.Music) return@forEach
                    result["${c.message.idKind}:${c.message.id}:file:${a.handle.id.value}"] =
                        SharedMediaEntry(
                            id = "${c.message.idKind}:${c.message.id}:file:${a.handle.id.value}",
                            messageKey = item.key,
                            message = c.message,
                            at = at,
                            seq = contents.mediaAddress(a.handle)?.seq ?: 0L,
                            tab = SharedMediaTab.Music,
                            name = a.name,
                            caption = c.text,
                            attachment = a,
                        )
                }
            }
            // The sort uses at only; because it is stable, entries with equal times stay in
            // insertion order.
            return ChatSharedMedia(contents.chat, result.values.sortedByDescending { it.at })
        }
    }

    // Entries per people message, reused by people() while the message is unchanged.
    private var peopleRows: Map<String, PeopleRow> = emptyMap()

    /**
     * A snapshot of the fields people() compares to decide whether a message is unchanged,
     * together with the entries built from it.
     */
    private data class PeopleRow(
        val message: MessageRef,
        val revision: String,
        val at: Long,
        val seq: Long,
        val files: List<PeopleFiles.Ref>,
        val entries: List<SharedMediaEntry>
    )
}
