/*
 * Builds a fixed per-chat index of message contents, either from agent session items or from
 * people messages, and answers lookup, copy, reply, forwarding and media-origin queries against
 * it. The two companion factories turn each source message into a Record. They give every
 * attachment a handle whose id is a hash of the file's identity, and note where its bytes come
 * from: a remote or local path, or a sealed people file. Instance methods find records by key
 * (records) or by MessageRef (byRef). The deleted and untrusted predicates are called afresh on
 * every query, so one index can report different availability as those predicates change.
 * Forwarding turns resolved messages into ForwardedMessage lists, optionally narrowed to one
 * attachment handle.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionFailure
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.AttachmentProvenance
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MediaScope
import com.zenmerex.app.core.contracts.MessageAddress
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.contracts.MessageContentResolver
import com.zenmerex.app.core.contracts.MessageRef
import com.zenmerex.app.core.contracts.MessageSource
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleKeys
import kotlinx.serialization.json.JsonElement
import java.io.File

/**
 * Built only through agent or people. isGone and isUntrusted are kept as functions and evaluated
 * at each query rather than once here.
 */
class SessionMessageContents private constructor(
    val chat: ChatRef,
    private val records: Map<String, Record>,
    private val isGone: (MessageAddress) -> Boolean,
    private val isUntrusted: (MessageAddress) -> Boolean,
    val fileReferencesResolved: Boolean = true,
) : MessageContentResolver {
    /**
     * trustBad is fixed when the record is built, while isUntrusted is asked live; either one
     * blocks forwarding and media access. prefix holds the messages this one carried as a forward,
     * and they come before its own text when copying or forwarding.
     */
    private data class Record(
        val content: MessageContent,
        val address: MessageAddress,
        val author: String,
        val mine: Boolean,
        val prefix: List<ForwardedMessage>,
        val origins: Map<AttachmentHandle, Origin>,
        val trustBad: Boolean = false,
    )

    /**
     * Where an attachment's bytes can be fetched. A handle with no entry in Record.origins has no
     * fetchable bytes, and lookups for it report NotFound.
     */
    private sealed interface Origin {
        data class Remote(val attachment: AttachmentRef) : Origin
        data class Sealed(val file: PeopleFiles.Ref) : Origin
    }

    /**
     * associateBy keeps the last record for a repeated MessageRef, so if two keys share a ref, the
     * later record wins here.
     */
    private val byRef = records.values.associateBy { it.content.message }

    /**
     * Only checks deletion, not trust, so content from an untrusted author is still shown.
     */
    fun shown(key: String): MessageContent? =
        records[key]?.takeIf { !isGone(it.address) }?.content

    /**
     * Checks run in a fixed order: wrong chat first, then absent ref, then deleted, then
     * untrusted. A message that is both deleted and untrusted therefore reports Deleted.
     */
    fun resolveNow(message: MessageRef): ActionOutcome<MessageContent> =
        if (message.chat != chat) ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.ScopeMismatch, "Сообщение другого аккаунта или чата")
        )
        else byRef[message]?.let {
            when {
                isGone(it.address) -> ActionOutcome.Unavailable(
                    ActionFailure(ActionFailureKind.Deleted, "Сообщение удалено")
                )
                it.trustBad || isUntrusted(it.address) -> ActionOutcome.Unavailable(
                    ActionFailure(
                        ActionFailureKind.Untrusted,
                        "Не подтверждено, кто это написал — переслать нельзя",
                    )
                )
                else -> ActionOutcome.Completed(it.content)
            }
        } ?: ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.NotFound, "Сообщение недоступно")
        )

    /**
     * Delegates straight to the synchronous check and never suspends.
     */
    override suspend fun resolve(message: MessageRef): ActionOutcome<MessageContent> = resolveNow(message)

    /**
     * Reuses resolveNow so the same scope, deletion and trust rules apply before the origin is
     * read. A message that resolves but has no origin for this handle, such as an attachment
     * recorded with a failure, gives NotFound.
     */
    internal fun mediaOrigin(handle: AttachmentHandle): ActionOutcome<MessageMediaOrigin> {
        val source = handle.source ?: return ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.NotFound, "Нет исходного сообщения"))
        return when (val resolved = resolveNow(source)) {
            is ActionOutcome.Completed -> when (val origin = byRef[source]?.origins?.get(handle)) {
                is Origin.Remote -> ActionOutcome.Completed(
                    MessageMediaOrigin.Remote(origin.attachment))
                is Origin.Sealed -> ActionOutcome.Completed(
                    MessageMediaOrigin.Sealed(origin.file))
                // resolveNow only produces Completed or Unavailable, so the branches after this
                // one either pass the result through or throw.
                null -> ActionOutcome.Unavailable(
                    ActionFailure(ActionFailureKind.NotFound, "Файл недоступен"))
            }
            is ActionOutcome.Unavailable -> resolved
            is ActionOutcome.Failed -> resolved
            else -> error("Content reads cannot enqueue")
        }
    }

    /**
     * messageKey is a records key (item key or people message id), not a MessageRef. The result is
     * the first handle whose sealed file has this blob, and it is null for a deleted or untrusted
     * message or when nothing matches.
     */
    internal fun sealedHandle(
        blob: String,
        messageKey: String,
    ): AttachmentHandle? = records[messageKey]
        ?.takeIf { !isGone(it.address) && !it.trustBad && !isUntrusted(it.address) }
        ?.origins
        ?.entries
        ?.firstOrNull { (it.value as? Origin.Sealed)?.file?.blob == blob }
        ?.key

    /**
     * The address and trustBad are captured now, but isGone and isUntrusted are re-run every time
     * the returned function is called, so a later deletion or loss of trust is caught. If the
     * record is absent when this is built, the function always returns NotFound.
     */
    internal fun mediaValidation(handle: AttachmentHandle): () -> ActionFailure? {
        val address = handle.source?.let { byRef[it]?.address }
        val bad = handle.source?.let { byRef[it]?.trustBad } == true
        return {
            when {
                address == null -> ActionFailure(
                    ActionFailureKind.NotFound,
                    "Сообщение недоступно",
                )
                isGone(address) -> ActionFailure(
                    ActionFailureKind.Deleted,
                    "Сообщение удалено",
                )
                bad || isUntrusted(address) -> ActionFailure(
                    ActionFailureKind.Untrusted,
                    "Не подтверждено, кто это написал",
                )
                else -> null
            }
        }
    }

    /**
     * Returns the address even for a deleted or untrusted message.
     */
    internal fun mediaAddress(handle: AttachmentHandle): MessageAddress? =
        handle.source?.let { byRef[it]?.address }

    /**
     * Forwarded prefix texts come first, then the message's own text; blank parts are dropped and
     * the rest joined by a blank line. For example, prefix texts "a" and " " with text "b" give
     * "a\n\nb". Only deletion is checked.
     */
    fun copyText(key: String): String? {
        val value = records[key]?.takeIf { !isGone(it.address) } ?: return null
        return (value.prefix.map { it.text } + value.content.text)
            .filter(String::isNotBlank)
            .joinToString("\n\n")
    }

    /**
     * If the excerpt is blank, falls back to the attachment names, each marked with a paperclip
     * and joined by commas. A message with neither text nor files yields an empty string, not
     * null.
     */
    fun replyExcerpt(key: String): String? {
        val content = shown(key) ?: return null
        val text = Replies.excerpt(copyText(key).orEmpty())
        return text.ifBlank { content.attachments.joinToString(", ") { "📎 ${it.name}" } }
    }

    /**
     * Null when the handle has no source, the record is missing, or the message is deleted or
     * untrusted. Otherwise the stored reference is re-checked against current conditions.
     */
    fun remoteAttachment(handle: AttachmentHandle): AttachmentRef? {
        val source = handle.source ?: return null
        val value = byRef[source] ?: return null
        if (isGone(value.address) || value.trustBad || isUntrusted(value.address)) return null
        return currentRemote(value, handle)
    }

    /**
     * Rebuilds the stored AttachmentRef from what is reachable right now. The local path is kept
     * only if that file exists at this moment. The result is null when neither a path nor a local
     * copy survives: a remote path with a null machineId and a vanished local file gives null.
     */
    private fun currentRemote(
        value: Record,
        handle: AttachmentHandle,
    ): AttachmentRef? {
        val item = (value.origins[handle] as? Origin.Remote)?.attachment ?: return null
        val local = item.localPath?.takeIf { java.io.File(it).exists() }
        // A remote path is only kept while the scope names a machine.
        val path = item.path?.takeIf { handle.scope.machineId != null }
        val updated = item.copy(path = path, localPath = local)
        return updated.takeIf { path != null || local != null }
    }

    /**
     * Reads the handles from the passed content but the origins from the stored record that
     * matches content.message. Only deletion is checked, so sealed files of untrusted messages are
     * still listed.
     */
    fun peopleFiles(content: MessageContent): List<PeopleFiles.Ref> {
        val value = byRef[content.message] ?: return emptyList()
        if (isGone(value.address)) return emptyList()
        return content.attachments.mapNotNull { (value.origins[it.handle] as? Origin.Sealed)?.file }
    }

    /**
     * Every key must map to a record; one unknown key fails the whole forward with NotFound
     * instead of forwarding the rest. Repeated keys are kept and forwarded twice.
     */
    fun forward(
        keys: List<String>,
        title: String,
    ): ActionOutcome<ForwardRef> {
        val refs = keys.mapNotNull { records[it]?.content?.message }
        if (refs.size != keys.size)
            return ActionOutcome.Unavailable(
                ActionFailure(ActionFailureKind.NotFound, "Сообщение недоступно")
            )
        return forwardRefs(refs, title)
    }

    /**
     * Narrows the forward to one handle. The first per-file issue becomes the Unavailable result,
     * and an item carrying neither sealed nor remote files becomes NotFound; anything else passes
     * through unchanged.
     */
    fun forwardFile(
        handle: AttachmentHandle,
        title: String,
    ): ActionOutcome<ForwardRef> {
        val source = handle.source ?: return ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.NotFound, "Нет исходного сообщения"))
        val result = forwardRefs(listOf(source), title, handle)
        val forward = (result as? ActionOutcome.Completed<ForwardRef>)?.value
        val item = forward?.items?.singleOrNull()
        item?.unavailableAttachments?.firstOrNull()?.let {
            return ActionOutcome.Unavailable(it.reason)
        }
        if (item != null && item.files.isEmpty() && item.attachments.isEmpty())
            return ActionOutcome.Unavailable(ActionFailure(
                ActionFailureKind.NotFound, "Файл недоступен"))
        return result
    }

    /**
     * Re-runs the build from the stored source refs, title and file handle, so the result reflects
     * current deletion, trust and file availability.
     */
    fun refreshForward(ref: ForwardRef): ActionOutcome<ForwardRef> =
        forwardRefs(ref.sourceMessages, ref.fromTitle, ref.file)

    /**
     * Shared builder behind forward, forwardFile and refreshForward. It stops at the first message
     * that does not resolve, so a forward is all or nothing at message level, while per-file
     * problems are collected as issues.
     */
    private fun forwardRefs(
        messages: List<MessageRef>,
        title: String,
        only: AttachmentHandle? = null,
    ): ActionOutcome<ForwardRef> {
        // An empty list is reported as NotFound rather than as an empty forward.
        if (messages.isEmpty()) return ActionOutcome.Unavailable(
            ActionFailure(ActionFailureKind.NotFound, "Сообщение недоступно")
        )
        val result = mutableListOf<ForwardedMessage>()
        messages.forEach { ref ->
            when (val resolved = resolveNow(ref)) {
                is ActionOutcome.Completed -> {
                    val content = resolved.value
                    // getValue cannot throw here, because resolveNow only completes when byRef
                    // holds this ref.
                    val value = byRef.getValue(ref)
                    // The prefix is added before the empty-message skip below, so a message with
                    // nothing of its own still brings along what it had forwarded. Single-file
                    // forwards leave out both the prefix and the text.
                    if (only == null) result += value.prefix
                    // Full-message forwards keep only Explicit attachments, so files that were
                    // only Mentioned are left behind.
                    val files = if (only == null) content.attachments.filter {
                        it.provenance == AttachmentProvenance.Explicit
                    } else content.attachments.filter { it.handle == only }
                    val text = if (only == null) content.text else ""
                    // In single-file mode, a handle that is not among this message's attachments
                    // aborts the whole forward.
                    if (only != null && files.isEmpty()) return ActionOutcome.Unavailable(
                        ActionFailure(ActionFailureKind.NotFound, "Файл недоступен"))
                    if (text.isBlank() && files.isEmpty()) return@forEach
                    val missing = mutableListOf<ForwardFileIssue>()
                    val remote = mutableListOf<AttachmentRef>()
                    files.forEach { attachment ->
                        if (value.origins[attachment.handle] !is Origin.Sealed) {
                            // Each non-sealed file is checked for a live path. If there is none,
                            // it becomes an issue that carries the descriptor's stored failure, or
                            // a generic NotFound naming the file.
                            val resolved = currentRemote(value, attachment.handle)
                            if (resolved != null) {
                                // Prefers the size on the live reference and falls back to the
                                // descriptor. When both are unknown, the file passes the limit
                                // check.
                                val size = resolved.sizeBytes ?: attachment.sizeBytes
                                // Files over the size limit are reported instead of forwarded.
                                if (size != null && size > 2097152000L)
                                    missing += ForwardFileIssue(
                                        attachment.name,
                                        Forwards.tooBig(attachment.name, 2097152000L))
                                else remote += resolved
                            }
                            else missing += ForwardFileIssue(
                                attachment.name,
                                attachment.unavailable ?: ActionFailure(
                                    ActionFailureKind.NotFound,
                                    "Файл недоступен: ${attachment.name}",
                                ),
                            )
                        }
                    }
                    // Sealed files are passed on as they are, with no size check.
                    val sealed = files.mapNotNull { (value.origins[it.handle] as? Origin.Sealed)?.file }
                    result += ForwardedMessage(
                        value.author,
                        text,
                        value.mine,
                        value.address.relayId,
                        value.address.seq,
                        sealed,
                        remote,
                        missing,
                    )
                }
                is ActionOutcome.Unavailable -> return resolved
                is ActionOutcome.Failed -> return resolved
                is ActionOutcome.Queued -> error("Content reads cannot enqueue")
                // Like Queued, this is never produced by resolveNow; it is handled only so the
                // when is exhaustive.
                ActionOutcome.Cancelled -> return ActionOutcome.Cancelled
            }
        }
        // Stores the original refs and the narrowing handle so refreshForward can rebuild the same
        // forward later.
        return ActionOutcome.Completed(ForwardRef(chat.id, title, result, messages, only))
    }

    companion object {
        /**
         * SHA-256 of the UTF-8 bytes, URL-safe Base64, cut to 32 characters. Equal inputs always
         * give equal ids, which is what lets handles and content ids stay stable across rebuilds.
         */
        private fun digest(value: String): String = B64.encUrl(Crypto.sha256(value.encodeToByteArray())).take(32)
        /**
         * Paths that RemotePath treats as Windows are compared with slashes and without case, so
         * differently cased spellings of the same Windows path give one key.
         */
        private fun pathKey(path: String): String = RemotePath.norm(path).let {
            if (RemotePath.isWindows(it)) it.replace('\\', '/').lowercase() else it
        }

        /**
         * Order matters. A declared image or video MIME type wins before the name is consulted,
         * and audio is recognised only by MIME type. A file named clip.mp4 with MIME image/png is
         * classed as Image.
         */
        private fun attachmentKind(name: String, mime: String?): AttachmentKind = when {
            mime?.startsWith("image/") == true -> AttachmentKind.Image
            MediaRefs.kind(name) == FileKind.Image -> AttachmentKind.Image
            mime?.startsWith("video/") == true -> AttachmentKind.Video
            MediaRefs.kind(name) == FileKind.Video -> AttachmentKind.Video
            mime?.startsWith("audio/") == true -> AttachmentKind.Audio
            else -> AttachmentKind.File
        }

        /**
         * Records one attachment under an id derived from its identity. The same file referenced
         * twice in one message lands on the same map slot and merges, so the message lists it
         * once.
         */
        private fun addAttachment(
            message: MessageRef,
            chat: ChatRef,
            context: MessageFileContext,
            attachments: MutableMap<String, AttachmentDescriptor>,
            origins: MutableMap<AttachmentHandle, Origin>,
            path: String?,
            name: String,
            mime: String?,
            size: Long?,
            local: String?,
            failure: ActionFailure?,
            stableFallback: String,
            provenance: AttachmentProvenance,
            identityLocal: String? = null,
        ) {
            // Identity is chosen by priority: a remote path together with the machine id, then a
            // local path, then the caller's fallback string. The same remote path on two machines
            // therefore gives two distinct ids.
            val identity = when {
                path != null -> "remote:${context.machineId}:${pathKey(path)}"
                identityLocal != null -> "local:$identityLocal"
                else -> "missing:$stableFallback"
            }
            val id = digest(identity)
            val handle = AttachmentHandle(message, MediaScope.Chat(chat, context.machineId), id)
            // An explicit failure wins. Otherwise a remote path with no machine and no local copy
            // is marked unreachable.
            val invalid = failure ?: if (
                path != null && context.machineId == null && local == null
            ) ActionFailure(ActionFailureKind.NotFound, "Компьютер файла недоступен: $name") else null
            val previous = attachments[id]
            // An explicit attachment keeps its provenance when a later reference matches it.
            val mergedProvenance = when {
                previous?.provenance == AttachmentProvenance.Explicit -> AttachmentProvenance.Explicit
                else -> provenance
            }
            // The newest reference sets name, kind and failure, while MIME type and size fall back
            // to the earlier entry's values when the new ones are null.
            attachments[id] = AttachmentDescriptor(
                handle,
                name,
                mime ?: previous?.mimeType,
                attachmentKind(name, mime),
                size ?: previous?.sizeBytes,
                invalid,
                mergedProvenance,
            )
            // Failed attachments stay visible in the descriptor list but get no origin, which is
            // why later origin lookups for them report NotFound.
            if (invalid == null && (path != null || local != null))
                origins[handle] = Origin.Remote(
                    AttachmentRef(name, path, mime ?: previous?.mimeType, size ?: previous?.sizeBytes, local)
                )
        }

        /**
         * Only User and AgentText items produce records, keyed by item.key. Attachments are
         * gathered in a fixed order: user input files, then mentioned paths that match known
         * files, then session media. Because of the merge in addAttachment, an Explicit entry
         * keeps its provenance when a later mention matches it.
         */
        fun agent(
            chat: ChatRef,
            context: MessageFileContext,
            items: List<ChatItem>,
            rows: Collection<RawMessage> = emptyList(),
            knownFiles: List<KnownMessageFile> = emptyList(),
            agentName: String = "Агент",
            userAuthor: (ChatItem.User) -> Pair<String, Boolean> = { "Вы" to true },
            sourceChat: (String) -> ChatRef? = { null },
            mutationVersion: Long = 0,
            fileReferencesResolved: Boolean = true,
            isGone: (MessageAddress) -> Boolean = { false },
        ): SessionMessageContents {
            val byRow = rows.associateBy { it.id }
            val result = LinkedHashMap<String, Record>()
            items.forEach { item ->
                val row: RawMessage?
                val message: MessageRef
                val text: String
                val inputAttachments: List<AttachmentRef>
                val attachedMedia: List<SessionMedia>
                val mentioned: List<String>
                val prefix: List<ForwardedMessage>
                val author: Pair<String, Boolean>
                val address: MessageAddress
                when (item) {
                    is ChatItem.User -> {
                        // User items look up their raw row by item key, and AgentText items by
                        // rowId, falling back to the key.
                        row = byRow[item.key]
                        message = MessageRef.message(chat, item.key, item.localId)
                        text = item.text
                        inputAttachments = item.attachments
                        mentioned = emptyList()
                        // User media comes from the "meta" field of the row's JSON body. With no
                        // row, the parse is given null.
                        attachedMedia = SessionMedia.parse(row?.let { (it.body as JsonElement).get("meta") })
                        prefix = item.forward?.items.orEmpty()
                        author = userAuthor(item)
                        address = MessageAddress(message, row?.id ?: item.key, item.localId, item.seq)
                    }
                    is ChatItem.AgentText -> {
                        val rowID = item.rowId ?: item.key
                        row = byRow[rowID]
                        // A block ref combines the row id with the block index, so several text
                        // blocks from one row get distinct refs.
                        message = MessageRef.block(chat, rowID, item.blockIndex)
                        text = item.text
                        inputAttachments = emptyList()
                        attachedMedia = item.media
                        mentioned = item.refs
                        prefix = emptyList()
                        author = agentName to false
                        address = MessageAddress(message, rowID, row?.localId, item.seq)
                    }
                    else -> return@forEach
                }
                val attachments = LinkedHashMap<String, AttachmentDescriptor>()
                val origins = LinkedHashMap<AttachmentHandle, Origin>()
                // An input file fails when its path does not resolve and no local copy exists. The
                // fallback identity is the path, or the slot index when the path is blank.
                inputAttachments.forEachIndexed { index, attachment ->
                    val resolved = attachment.path?.takeIf(String::isNotBlank)?.let {
                        MediaRefs.resolve(it, context.cwd, context.home)
                    }
                    val local = attachment.localPath?.takeIf { File(it).exists() }
                    val failure = when {
                        resolved == null && local == null -> ActionFailure(
                            ActionFailureKind.NotFound,
                            "Файл недоступен: ${attachment.name}",
                        )
                        else -> null
                    }
                    addAttachment(message, chat, context, attachments, origins, resolved,
                        attachment.name, attachment.mimeType, attachment.sizeBytes, local,
                        failure, "input:" + (attachment.path?.takeIf(String::isNotBlank) ?: "slot-$index"),
                        AttachmentProvenance.Explicit,
                        identityLocal = attachment.localPath)
                }
                // A mention is added only when its outgoing path matches a known file by pathKey.
                // It is marked Mentioned and has no local copy.
                mentioned.forEach { ref ->
                    val path = MediaRefs.outgoingPath(ref, context.cwd) ?: return@forEach
                    val selected = knownFiles.firstOrNull { pathKey(it.path) == pathKey(path) }
                        ?: return@forEach
                    val name = RemotePath.name(path)
                    addAttachment(message, chat, context, attachments, origins, path, name,
                        selected.mimeType ?: MediaRefs.mime(path), selected.sizeBytes, null,
                        null, name, AttachmentProvenance.Mentioned)
                }
                attachedMedia.forEach { media ->
                    if (media.path?.let { SessionMedia.validPath(it) } == false) return@forEach
                    val payloadPath = media.artifactPayloadPath() ?: media.path
                    if (item is ChatItem.AgentText && MediaRefs.assistantPrivate(media.name, payloadPath))
                        return@forEach
                    val resolved = media.path?.let { MediaRefs.resolve(it, context.cwd, context.home) }
                    // The media's own failure takes precedence over the unresolved-path failure.
                    val unavailable = media.unavailable ?: if (resolved == null)
                        ActionFailure(ActionFailureKind.NotFound, "Файл недоступен: ${media.name}")
                    else null
                    addAttachment(message, chat, context, attachments, origins, resolved,
                        media.name, media.mimeType, media.sizeBytes, null, unavailable,
                        media.id, AttachmentProvenance.Explicit)
                }
                val source = (item as? ChatItem.User)?.forward?.fromSessionId
                    ?.let(sourceChat)?.let(::MessageSource)
                // The hash covers mutationVersion, so bumping the version changes every content id
                // even when nothing else differs.
                val contentId = digest(
                    "$mutationVersion|$text|$source|$prefix|$attachedMedia|" +
                        attachments.values.map { listOf(it.handle.id, it.name, it.mimeType, it.sizeBytes, it.unavailable, it.provenance) }
                )
                val content = MessageContent(message, contentId, text, source, attachments.values.toList())
                result[item.key] = Record(content, address, author.first, author.second, prefix, origins)
            }
            // The untrusted check is fixed to false and trustBad defaults to false, so agent
            // contents never report Untrusted.
            return SessionMessageContents(chat, result, isGone, { false }, fileReferencesResolved)
        }

        /**
         * Builds records keyed by people message id, where every attachment is sealed and scoped
         * to the chat with no machine.
         */
        fun people(
            chat: ChatRef,
            messages: List<People.Message>,
            nameOf: (People.Message) -> String,
            mutationVersion: Long = 0,
            isGone: (MessageAddress) -> Boolean = { false },
            isUntrusted: (MessageAddress) -> Boolean = { false },
        ): SessionMessageContents {
            val records = messages.associate { message ->
                val ref = MessageRef.message(chat, message.id, message.localId)
                val origins = LinkedHashMap<AttachmentHandle, Origin>()
                val attachments = message.files.map { file ->
                    val handle = AttachmentHandle(
                        ref,
                        MediaScope.Chat(chat, null),
                        digest("sealed:${file.blob}"),
                    )
                    origins[handle] = Origin.Sealed(file)
                    // Blank and octet-stream types are dropped. Non-image files then fall back to
                    // a name-based guess, which is again dropped if it is octet-stream, while
                    // images are left with a null type.
                    val mime = file.mime?.takeIf(String::isNotBlank)
                        ?.takeIf { it != "application/octet-stream" }
                        ?: if (file.isImage) null
                        else MediaRefs.mime(file.name).takeIf { it != "application/octet-stream" }
                    AttachmentDescriptor(
                        handle,
                        file.name,
                        mime,
                        when {
                            file.isImage -> AttachmentKind.Image
                            file.isVoice -> AttachmentKind.Audio
                            else -> attachmentKind(file.name, file.mime)
                        },
                        file.size,
                    )
                }
                val contentId = digest(
                    "$mutationVersion|${message.caption}|" +
                        attachments.map { listOf(it.handle.id, it.mimeType, it.sizeBytes) },
                )
                val content = MessageContent(
                    ref,
                    contentId,
                    message.caption,
                    null,
                    attachments,
                )
                // A forwarded message is credited to its original sender and is never counted as
                // mine. trustBad is set only when trust is Bad.
                message.id to Record(
                    content,
                    MessageAddress(ref, message.id, message.localId, message.seq),
                    message.forwardedFrom ?: nameOf(message),
                    message.mine && message.forwardedFrom == null,
                    emptyList(),
                    origins,
                    message.trust == PeopleKeys.Trust.Bad,
                )
            }
            // fileReferencesResolved keeps its default of true here.
            return SessionMessageContents(chat, records, isGone, isUntrusted)
        }
    }
}
