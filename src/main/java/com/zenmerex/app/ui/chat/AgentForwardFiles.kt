/*
 * Turns one outgoing forward into a durable outbox item, and later hands that item off for
 * preparation. stage does no I/O. It relabels every file and attachment name and lists each one
 * with its item index. It then encrypts that list, together with target, source, options and
 * comment, into a ticket under a SecretBox key taken from the first 32 bytes of an HMAC-SHA512 of
 * the machine key. Finally it rewrites the item's text and metadata as a forward card. prepare
 * runs AgentForwardFilesPrepare on the IO dispatcher with this instance, whose io and cipher it
 * can reach. The companion keeps a process-wide map of machine uploads, a retry test and a
 * content-based MIME check.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.VoiceTranscriber

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stages and prepares the files of one forwarded message.
 *
 * `Io` supplies the file, key, upload and transcription operations, so the
 * core can run against fakes.
 */
class AgentForwardFiles(
    machineKey: ByteArray,
    internal val io: Io,
) {
    /** Forward key derived from the machine key. */
    internal val cipher: ContentCipher.SecretBox =
        ContentCipher.SecretBox(
            com.zenmerex.app.core.crypto.Crypto
                .hmacSha512(machineKey, "zenmerex:forward-upload:v1".encodeToByteArray())
                .copyOfRange(0, 32),
        )

    /**
     * Wires Io to a HappierClient. open downloads into a new temp file whose suffix is the text
     * after the last dot of the ref name, so "photo.jpg" ends in ".jpg" and a name without a dot
     * ends in ".bin". It flags that file as temporary. hear yields "" when no transcriber is given
     * or the transcriber returns null.
     */
    constructor(
        client: HappierClient,
        transcriber: VoiceTranscriber? = null,
    ) : this(
        client.creds.machineKey,
        Io(
            open = { chatId, ref ->
                val ext = ref.name.substringAfterLast('.', "bin")
                val tmp = withContext(Dispatchers.IO) { File.createTempFile("forward-", ".$ext") }
                client.peopleFileTo(chatId, ref, tmp)
                Fetched(tmp, temporary = true)
            },
            ready = { storeId, onReady -> client.awaitReady(storeId, onReady) },
            upload = { sid, path, fileName, mimeType, payload, onProgress ->
                client.uploadAttachment(sid, path, fileName, mimeType, payload, onProgress)
            },
            bring = { sessionId, att -> client.bringAttachment(sessionId, att) },
            hear = { _, blob, path -> transcriber?.hear(blob.blob, path, null) ?: "" },
        ),
    )

    /**
     * A local file given to the preparation code; temporary is true for the temp copies that the
     * secondary constructor's open creates.
     */
    class Fetched(
        val file: File,
        val temporary: Boolean,
    )

    /** I/O operations the forwarding core depends on. */
    class Io(
        /** Opens one source file of a chat as a local file. */
        val open: suspend (chatId: String, ref: PeopleFiles.Ref) -> Fetched,
        /** Waits until the given store is ready. */
        val ready: suspend (storeId: String, onReady: (String) -> Unit) -> Unit,
        /** Uploads `payload` as one file and returns the uploaded reference. */
        val upload: suspend (
            sid: String,
            path: String,
            fileName: String,
            mimeType: String,
            payload: File,
            onProgress: (Long) -> Unit,
        ) -> HappierClient.UploadedFile,
        val bring: suspend (sessionId: String, att: AttachmentRef) -> Fetched = { _, _ ->
            error("bring ladder not injected")
        },
        /** Transcribes a voice file; returns the transcript or "". */
        val hear: suspend (sessionId: String, blob: PeopleFiles.Ref, path: File) -> String = { _, _, _ ->
            ""
        },
    )

    /** Build the durable enqueue shape for one forward (instant, no I/O). */
    fun stage(
        item: OutboxItem,
        ref: ForwardRef,
        options: ForwardOptions,
    ): OutboxItem {
        // Every file and attachment name passes through AttachmentSafety.label first, so the
        // ticket, the card metadata and the card text all use the same relabeled names.
        val safe =
            ref.copy(
                items =
                    ref.items.map { m ->
                        m.copy(
                            files = m.files.map { it.copy(name = com.zenmerex.app.core.model.AttachmentSafety.label(it.name)) },
                            attachments = m.attachments.map { it.copy(name = com.zenmerex.app.core.model.AttachmentSafety.label(it.name)) },
                        )
                    },
            )
        // Builds one JSON entry per file and per attachment, each tagged with the index of its
        // forwarded item. If item 1 holds one file and one attachment, it gets two entries, both
        // with "item" 1.
        val files =
            buildList {
                // Within each item, files are added before attachments. A file entry's "heard" is
                // true when the item already has a transcript keyed by that file's blob.
                safe.items.forEachIndexed { idx, m ->
                    m.files.forEach { f ->
                        add(
                            jsonOf(
                                "item" to idx,
                                "file" to PeopleFiles.meta(listOf(f), placeholder = false),
                                "heard" to m.transcripts.containsKey(f.blob),
                            ),
                        )
                    }
                    // Attachment entries carry name, path, MIME type, size and local path as plain
                    // JSON fields rather than through PeopleFiles.meta.
                    m.attachments.forEach { a ->
                        add(
                            jsonOf(
                                "item" to
                                    idx,
                                "attachment" to
                                    jsonOf(
                                        "name" to
                                            a.name,
                                        "path" to a.path,
                                        "mimeType" to a.mimeType,
                                        "sizeBytes" to a.sizeBytes,
                                        "localPath" to a.localPath,
                                    ),
                            ),
                        )
                    }
                }
            }
        // The ticket gathers the target session, local id, source session, forward metadata, file
        // list, hide flag and comment. It is kept in the preparation field encrypted with cipher.
        val ticket =
            jsonOf(
                "target" to item.sessionId,
                "localId" to item.localId,
                "from" to safe.fromSessionId,
                "ref" to com.zenmerex.app.core.model.Forwards.meta(safe),
                "files" to files,
                "hideSender" to options.hideSender,
                "comment" to (item.displayText ?: ""),
            )
        // Round-trips the metadata of the relabeled ref through Forwards.parse to get the
        // reference the text builders take. The non-null assertion throws if parsing returns null.
        val cardRef =
            Forwards.parse(
                jsonOf(
                    "homeagentForwardV1" to
                        Forwards.meta(
                            safe,
                        ),
                ),
            )!!
        // Chooses the card text by hideSender, passing the comment, or "" when displayText is
        // null.
        val cardText =
            if (options.hideSender) {
                // Hidden sender: the card is rendered as the user's own text, and that text also
                // replaces displayText.
                Forwards.ownText(cardRef, item.displayText ?: "")
            } else {
                // Visible sender: the agent form is used, and the typed comment stays as
                // displayText.
                Forwards.agentText(cardRef, item.displayText ?: "")
            }
        return item.copy(
            text = cardText,
            displayText = if (options.hideSender) cardText else item.displayText,
            extraMeta =
                if (options.hideSender) {
                    // Hidden forwards store only metadata built from the comment, not the forward
                    // reference.
                    mapOf("homeagentForwardHiddenV1" to com.zenmerex.app.core.model.Forwards.hiddenMeta(item.displayText ?: ""))
                } else {
                    // Visible forwards store the parsed card's metadata under the forward key.
                    mapOf("homeagentForwardV1" to Forwards.meta(cardRef))
                },
            preparation =
                jsonOf(
                    "kind" to "agent_forward_v1",
                    "ticket" to cipher.encrypt(ticket),
                    "done" to
                        jsonOf(),
                ),
            preparationStatus = "Вложения в очереди на отправку",
        )
    }

    /** Prepares a staged forward on the IO dispatcher. */
    suspend fun prepare(
        original: OutboxItem,
        checkpoint: (OutboxItem) -> Unit,
    ): OutboxItem =
        withContext(Dispatchers.IO) {
            // The actual work happens in AgentForwardFilesPrepare, which receives the staged item,
            // this instance and the checkpoint callback.
            AgentForwardFilesPrepare(original, this@AgentForwardFiles, checkpoint).run()
        }

    /**
     * machineUploads is a ConcurrentHashMap shared by all instances in the process, so it is safe
     * for concurrent access across coroutines.
     */
    companion object {
        private const val TAG = "AgentForward"

        /** Machine uploads recorded in this process. */
        internal val machineUploads = java.util.concurrent.ConcurrentHashMap<String, HappierClient.MachineUpload>()

        /** Transient failures and machine calls that never reached the host
         * may be retried. */
        internal fun retryable(e: Throwable): Boolean =
            com.zenmerex.app.core.outbox.SendErrors
                .classify(e) ==
                com.zenmerex.app.core.outbox.SendFailure.Transient ||
                com.zenmerex.app.core.sync.MachineRetry
                    .notReached(e)

        /** Largest file that is decoded to confirm a sniffed image type. */
        private const val IMAGE_CHECK_BYTES = 64L * 1024 * 1024

        /** Content check of one file: a sniffed image type wins when the
         * file is small enough and decodes; otherwise the type comes from
         * the voice flag or the sanitized claimed type. */
        internal fun verifiedMime(
            mime: String?,
            voice: Boolean,
            file: File,
        ): String {
            // Reads once into a 64-byte buffer; a single read may return fewer bytes even for a
            // longer file.
            val head =
                file.inputStream().use { input ->
                    ByteArray(64)
                        .let { b ->
                            val n = input.read(b)
                            // A read of -1 at end of stream, or of 0, gives an empty head instead
                            // of a negative copy length.
                            if (n <= 0) ByteArray(0) else b.copyOf(n)
                        }
                }
            // A sniffed type is returned only if the file is at most 64 MiB and decodeImageBytes
            // returns non-null. runCatching turns any decode exception into a fall-through to the
            // claimed type.
            com.zenmerex.app.core.media.MediaMime
                .sniff(head)
                ?.let { canonical ->
                    if (file.length() <= IMAGE_CHECK_BYTES &&
                        runCatching {
                            // The whole file is read into memory here, which the size check above
                            // bounds.
                            com.zenmerex.app.ui.people.decodeImageBytes(file.readBytes(), 64)
                        }.getOrNull() != null
                    ) {
                        return canonical
                    }
                }
            // No decodable image: voice is WAV, a non-image claim keeps its
            // label, everything else is octet-stream.
            val label = com.zenmerex.app.core.model.AttachmentSafety.mime(mime)
            // Fallback order matters: the voice flag wins over any claim. Otherwise a relabeled
            // non-image claim such as "application/pdf" is kept, while an "image/png" claim that
            // failed the check, or a null label, becomes application/octet-stream.
            return when {
                voice -> "audio/wav"
                label != null && !label.startsWith("image/") -> label
                else -> "application/octet-stream"
            }
        }
    }
}
