/*
 * Collects a chat's shared-media entries into one list and derives the file formats and the music
 * subset from it. agentMusic keeps only music attachments from Agent and User items. people sorts
 * every attachment into a tab and adds one Links entry per web link in the message text. people
 * also stores per-message rows on its result, so that a later call given that result for the same
 * chat reuses unchanged messages instead of rebuilding them. checkActive is invoked inside every
 * loop, so a caller can abort a long build by throwing from it.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.player.AudioTags
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.text.SafeLinks

/** Канал общих медиа текущего чата. */
data class ChatSharedMedia(
    val chat: ChatRef,
    val entries: List<SharedMediaEntry>,
) {
    /**
     * Computed once at construction from Files entries only: for example, formats "pdf", "zip",
     * "pdf" and "" give ["pdf", "zip"].
     */
    val formats: List<String> = entries
        .filter { it.tab == SharedMediaTab.Files }
        .map { it.format }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()

    /**
     * A getter, so the filter runs again on every access.
     */
    val music: List<SharedMediaEntry>
        get() = entries.filter { it.tab == SharedMediaTab.Music }

    /** Формат учитывается только на вкладке файлов; каждое слово запроса должно встретиться в записи. */
    fun matching(
        tab: SharedMediaTab,
        query: String,
        format: String = "",
        checkActive: () -> Unit = {},
    ): List<SharedMediaEntry> {
        // Outside the Files tab the format argument is ignored, so it never narrows Music or Links
        // results.
        val f = if (tab == SharedMediaTab.Files) format else ""
        // A blank query yields no words, and all() over an empty list is true, so every entry of
        // the tab passes; " Foo  bar " becomes ["foo", "bar"], and both must appear.
        val words = query.trim()
            .lowercase()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
        return entries.filter {
            // Runs once per entry, before its tests.
            checkActive()
            it.tab == tab &&
                (f.isBlank() || it.format == f) &&
                words.all { w ->
                    (it.name + " " + it.caption + " " + it.format + " " + (it.attachment?.mimeType ?: ""))
                        .lowercase()
                        .contains(w)
                }
        }
    }

    /**
     * Declared in the class body, so it takes no part in equals, hashCode or copy; only people
     * sets it.
     */
    private var peopleRows: Map<String, PeopleRow> = emptyMap()

    /**
     * Keeps the inputs a message's entries were built from; a row is reused only when message,
     * revision, at, seq and files all still equal.
     */
    private data class PeopleRow(
        val message: MessageRef,
        val revision: String,
        val at: Long,
        val seq: Long,
        val files: List<PeopleFiles.Ref>,
        val entries: List<SharedMediaEntry>,
    )

    companion object {
        /** Строит музыку канала Agent. Не открывающиеся сообщения пропускаются. */
        fun agentMusic(
            contents: SessionMessageContents,
            items: List<ChatItem>,
            checkActive: () -> Unit = {},
        ): ChatSharedMedia {
            // Keyed by entry id, so a repeated id overwrites the earlier entry instead of
            // duplicating it.
            val result = LinkedHashMap<String, SharedMediaEntry>()
            items.forEach { item ->
                checkActive()
                // Items whose content is not shown, not Completed, or has a null value are
                // skipped.
                val shown = contents.shown(item.key) ?: return@forEach
                val outcome = contents.resolveNow(shown.message) as? ActionOutcome.Completed ?: return@forEach
                val c = outcome.value ?: return@forEach
                // Only AgentText and User items carry createdAt; any other item kind is skipped.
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
            // Newest first; the sort is stable, so entries with equal at keep insertion order.
            return ChatSharedMedia(contents.chat, result.values.sortedByDescending { it.at })
        }

        /** Строит канал People. */
        fun people(
            contents: SessionMessageContents,
            messages: List<People.Message>,
            previous: ChatSharedMedia? = null,
            checkActive: () -> Unit = {},
        ): ChatSharedMedia {
            val result = LinkedHashMap<String, SharedMediaEntry>()
            // Строки предыдущего результата того же чата переиспользуются, пока сообщение не изменилось.
            val cached = previous?.takeIf { it.chat == contents.chat }?.peopleRows.orEmpty()
            val nextRows = LinkedHashMap<String, PeopleRow>()
            messages.forEach { m ->
                checkActive()
                val shown = contents.shown(m.id) ?: return@forEach
                val outcome = contents.resolveNow(shown.message) as? ActionOutcome.Completed ?: return@forEach
                val c = outcome.value ?: return@forEach
                val cachedRow = cached[m.id]?.takeIf {
                    it.message == c.message && it.revision == c.revision &&
                        it.at == m.at && it.seq == m.seq && it.files == m.files
                }
                // Even a reused row first needed shown, resolved content, because those checks
                // come before the cache lookup.
                if (cachedRow != null) {
                    nextRows[m.id] = cachedRow
                    cachedRow.entries.forEach { result[it.id] = it }
                    return@forEach
                }
                val entries = mutableListOf<SharedMediaEntry>()
                // Indexes this message's people files by their sealed handle, so each attachment
                // finds its file by handle; attachments without a file are dropped below.
                val sideBlob = contents.peopleFiles(c).associateBy { contents.sealedHandle(it.blob, m.id) }
                c.attachments.forEach { a ->
                    checkActive()
                    val f = sideBlob[a.handle] ?: return@forEach
                    // Branch order decides overlaps: a round video lands in Voice before the video
                    // check, and image or video wins over gif.
                    val tab = when {
                        f.isVoice || f.isRound -> SharedMediaTab.Voice
                        f.isImage || f.isVideo -> SharedMediaTab.Media
                        f.isGifFile -> SharedMediaTab.Gif
                        AudioTags.isAudio(f.name, f.mime) -> SharedMediaTab.Music
                        else -> SharedMediaTab.Files
                    }
                    entries += SharedMediaEntry(
                        id = "${c.message.idKind}:${c.message.id}:file:${a.handle.id.value}",
                        messageKey = m.id,
                        message = c.message,
                        at = m.at,
                        seq = m.seq,
                        tab = tab,
                        name = a.name,
                        caption = c.text,
                        attachment = a,
                        durationMs = f.durationMs?.toLong(),
                        isVideo = f.isVideo && !f.isRound,
                        mine = m.mine,
                    )
                }
                // The link's URL is part of the id, so the same URL twice in one message yields a
                // single entry.
                SafeLinks.webLinks(c.text).forEach { url ->
                    checkActive()
                    entries += SharedMediaEntry(
                        id = "${c.message.idKind}:${c.message.id}:link:$url",
                        messageKey = m.id,
                        message = c.message,
                        at = m.at,
                        seq = m.seq,
                        tab = SharedMediaTab.Links,
                        name = url,
                        caption = c.text,
                        url = url,
                        mine = m.mine,
                    )
                }
                // Stored even when entries is empty, so a message with no media is cached too.
                nextRows[m.id] = PeopleRow(c.message, c.revision, m.at, m.seq, m.files, entries)
                entries.forEach { result[it.id] = it }
            }
            checkActive()
            return ChatSharedMedia(
                contents.chat,
                result.values.sortedWith(compareByDescending<SharedMediaEntry> { it.at }.thenByDescending { it.seq }),
            ).also { it.peopleRows = nextRows }
        }
    }
}
