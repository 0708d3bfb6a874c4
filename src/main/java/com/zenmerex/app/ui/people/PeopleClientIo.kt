/*
 * Extension functions on HappierClient carry out the steps a people-chat outbox row goes through:
 * sealing a local draft, uploading raw bytes, resealing a forwarded file, bringing over an
 * existing attachment, and sending the message. Each one is a thin hand-off to a helper that takes
 * the client as its receiver or first argument. The order of sealing or bringing files and then
 * sending is left to the caller.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/** What [PeopleOutbox] does with a row through the client: seal, upload, bring over, send. */

internal suspend fun HappierClient.sealForPeople(sid: String, localId: String, draft: AttachmentDraft, track: (Long, Long) -> Unit): PeopleFiles.Ref =
    sealPeopleFile(this, sid, localId, draft, track)

/**
 * The helper takes the bytes before localId, so the arguments are reordered here on purpose.
 */
internal suspend fun HappierClient.uploadForPeople(sid: String, localId: String, bytes: ByteArray): PeopleFiles.Uploaded =
    uploadPeopleFile(sid, bytes, localId)

internal suspend fun HappierClient.resealForPeople(from: String, sid: String, localId: String, file: PeopleFiles.Ref, track: (Long, Long) -> Unit): PeopleFiles.Ref =
    PeopleForwardUpload(this)(from, sid, localId, file, track)

internal suspend fun HappierClient.bringForPeople(from: String, sid: String, localId: String, attachment: AttachmentRef, track: (Long, Long) -> Unit): PeopleFiles.Ref =
    PeopleAttachmentUpload(this)(from, sid, localId, attachment, track)

/**
 * A null localId is replaced by a fresh random UUID string, so the message is always sent with
 * some local id.
 */
internal suspend fun HappierClient.sendForPeople(
    sid: String, text: String, localId: String?, replyTo: ReplyRef?, files: List<PeopleFiles.Ref>, forwardedFrom: String?, extra: Map<String, JsonElement>,
) = sendPeopleMessage(sid, text, localId ?: UUID.randomUUID().toString(), replyTo, files, forwardedFrom, extra)

/** [forwardToPerson] called on the client. */
fun HappierClient.forwardToPerson(target: String, ref: ForwardRef, comment: String, hideSender: Boolean = false) =
    forwardToPerson(this, target, ref, comment, hideSender)

/** Sends [emoji] as the account's reaction to [m] in the people chat [sessionId]. */
internal fun react(scope: CoroutineScope, client: HappierClient, sessionId: String, m: People.Message, emoji: String?) {
    // The reaction runs on the caller's scope, and runCatching drops any failure, so nothing
    // reaches the caller or the screen.
    scope.launch { runCatching { client.people.react(sessionId, m, emoji) } }
}
