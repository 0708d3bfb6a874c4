/*
 * Turns a queued forward whose files still need preparing into a ready outbox item. The stored
 * preparation holds an encrypted ticket listing files, plus a done map keyed by file index. run
 * fetches each unfinished file through owner.io, may transcribe voice or video notes, uploads the
 * file and records the outcome in done. Each status change and saved result is passed to
 * checkpoint, so a later run on that item resumes at the first index not yet in done. Once all
 * files are settled, it rebuilds the forwarded text and metadata and clears the preparation
 * fields.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.outbox.OutboxPreparationException
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

internal class AgentForwardFilesPrepare(
  private val original: OutboxItem,
  private val owner: AgentForwardFiles,
  private val checkpoint: (OutboxItem) -> Unit,
) {
  suspend fun run(): OutboxItem {
    var fetched: AgentForwardFiles.Fetched? = null
    try {
      // An item without preparation needs no work and is returned unchanged.
      val pending = original.preparation ?: return original
      if (pending["kind"].str != "agent_forward_v1") {
        error("Неизвестный вид вложений в очереди")
      }
      // A missing or undecryptable ticket throws IllegalStateException through error. This is
      // outside the per-file handling, so it leaves run directly.
      val ticket = owner.cipher.decrypt(pending["ticket"].str ?: error("Не удалось открыть сохранённую пересылку"))
        ?: error("Не удалось открыть сохранённую пересылку")
      // The ticket must name this exact session and local id, so a ticket never fills in a
      // different queued message.
      if (ticket["target"].str != original.sessionId || ticket["localId"].str != original.localId) {
        error("Пересылка принадлежит другому сообщению")
      }
      var item = original
      var done = pending["done"].obj ?: emptyMap()
      fun status(value: String) {
        item = item.copy(preparationStatus = value)
        checkpoint(item)
      }

      fun save(index: Int, value: JsonElement) {
        done = done + (index.toString() to value)
        // Replaces only the done key inside the preparation, so the checkpointed item carries the
        // whole ticket plus progress.
        item = item.copy(preparation = JsonObject(pending + ("done" to JsonObject(done))))
        checkpoint(item)
      }

      val files = ticket["files"].arr ?: emptyList()
      // ready is requested only once, before the first upload
      var hearing = false
      files.forEachIndexed { index, entry ->
        if (done.containsKey(index.toString())) return@forEachIndexed
        val file = entry["file"]?.let { PeopleFiles.parse(jsonOf("homeagentFilesV1" to it)).single() }
        val attachment = entry["attachment"].obj?.let {
          AttachmentRef(
            name = it["name"].str ?: "файл",
            path = it["path"].str,
            mimeType = it["mimeType"].str,
            sizeBytes = it["sizeBytes"].long,
            localPath = it["localPath"].str,
          )
        }
        val name = file?.name ?: attachment?.name ?: "файл"
        status("Получаем файл ${index + 1} из ${files.size}: $name")
        val result = try {
          val source = ticket["from"].str
          // Three cases count as missing without a fetch: a forwarded file with no source, an
          // entry with neither file nor attachment, and a sourceless attachment with no local
          // copy. This also makes source!! below non-null.
          if ((file != null && source == null) || (file == null && attachment == null) ||
            (source == null && attachment != null && ForwardFileFetch.local(attachment) == null)) {
            save(index, jsonOf("missing" to true, "name" to name))
            return@forEachIndexed
          }
          if (file != null) owner.io.open(source!!, file) else owner.io.bring(source.orEmpty(), attachment!!)
        } catch (failure: Exception) {
          // ensureActive rethrows if this coroutine was cancelled. Other cancellations are
          // rethrown too, but a timeout is handled like any other failure.
          currentCoroutineContext().ensureActive()
          if (failure is CancellationException && failure !is TimeoutCancellationException) throw failure
          // HTTP 404 or 410, an IllegalArgumentException, or either of two specific decryption or
          // mismatch messages mark the file as missing instead of failing the send.
          val gone = failure is HttpException && failure.code in setOf(404, 410)
          val detached = failure is IllegalArgumentException
          val wrong = failure is IllegalStateException &&
            (failure.message == "Файл не расшифровался" || failure.message?.startsWith("Файл пришёл не тот") == true)
          if (gone || detached || wrong) {
            save(index, jsonOf("missing" to true, "name" to name))
            return@forEachIndexed
          }
          if (failure is OutboxPreparationException) {
            if (failure.retryable) throw failure
            save(index, jsonOf("missing" to true, "name" to name))
            return@forEachIndexed
          }
          // Any other fetch failure aborts this run. Whether it can be retried is decided by
          // AgentForwardFiles.retryable.
          throw OutboxPreparationException(
            "Не удалось получить «$name»: ${SendErrors.describe(failure)}", AgentForwardFiles.retryable(failure), failure,
          )
        }
        // Kept so the finally block can delete this temporary file if a later step throws.
        fetched = result
        // Transcription runs only for files Forwards.speaks accepts and that are not already
        // flagged heard. A failure is logged and leaves words null without stopping the send.
        val words = if (file != null && Forwards.speaks(file) && entry["heard"].bool != true) {
          status("Расшифровываем ${if (file.isRound) "видеосообщение" else "голосовое"}: $name")
          try {
            owner.io.hear(original.sessionId, file, result.file)?.let { Forwards.transcriptLine(file, it) }
          } catch (failure: Exception) {
            currentCoroutineContext().ensureActive()
            if (failure is CancellationException && failure !is TimeoutCancellationException) throw failure
            AppLog.w("AgentForward", "forward ${original.localId.take(8)}: «$name» not heard: ${failure.message?.take(160)}")
            null
          }
        } else {
          null
        }
        if (!hearing) {
          // Runs after the first fetch and any transcription, and relays its messages as status
          // updates.
          owner.io.ready(original.sessionId) { status(it) }
          hearing = true
        }
        val measured = result.file.length()
        val verified = if (file != null) {
          AgentForwardFiles.verifiedMime(file.mime, file.isVoice, result.file)
        } else {
          AgentForwardFiles.verifiedMime(attachment?.mimeType, false, result.file)
        }
        // Starts at -1 so the first progress callback always publishes.
        var published = -1
        status("Передаём файл ${index + 1} из ${files.size}: 0%")
        try {
          val uploaded = owner.io.upload(original.sessionId, original.localId, name, verified, result.file) { bytes ->
            // progress is reported in 10% steps
            val step = ((bytes.toDouble() / measured.coerceAtLeast(1)) * 10).toInt().coerceIn(0, 10)
            if (step != published) {
              published = step
              status("Передаём файл ${index + 1} из ${files.size}: ${step * 10}%")
            }
          }
          save(index, jsonOf(
            "name" to uploaded.name,
            "path" to uploaded.path,
            "sizeBytes" to uploaded.sizeBytes,
            "sha256" to uploaded.sha256,
            "mimeType" to uploaded.mimeType,
            "words" to words,
          ))
        } catch (failure: Exception) {
          currentCoroutineContext().ensureActive()
          if (failure is CancellationException && failure !is TimeoutCancellationException) throw failure
          // Upload failures are never turned into missing entries. They always abort the run.
          throw OutboxPreparationException(
            "Не удалось отправить «$name» на компьютер: ${SendErrors.describe(failure)}",
            AgentForwardFiles.retryable(failure), failure,
          )
        }
        if (result.temporary) result.file.delete()
      }
      var ref = Forwards.parse(jsonOf("homeagentForwardV1" to ticket["ref"]))!!
      val refs = ArrayList<HappierClient.UploadedFile>()
      val absent = LinkedHashMap<Int, MutableList<String>>()
      val words = LinkedHashMap<Int, MutableList<String>>()
      files.forEachIndexed { index, entry ->
        val value = done.getValue(index.toString())
        // item is the index into ref.items. Missing names and transcripts are grouped per
        // forwarded item.
        val position = entry["item"].long!!.toInt()
        if (value["missing"].bool == true) {
          absent.getOrPut(position) { mutableListOf() } += value["name"].str!!
        } else {
          refs += HappierClient.UploadedFile(
            value["name"].str!!, value["path"].str!!, value["sizeBytes"].long!!,
            value["sha256"].str, value["mimeType"].str,
          )
        }
        value["words"].str?.let { words.getOrPut(position) { mutableListOf() } += it }
      }
      ref = ref.copy(items = ref.items.mapIndexed { index, piece ->
        val lost = absent[index] ?: emptyList()
        val heard = words[index] ?: emptyList()
        // Transcript lines already contained in the item's text are dropped, and blank lines are
        // removed before joining.
        val content = (listOf(Forwards.unavailable(piece.text, lost)) +
          heard.filterNot { piece.text.contains(it) })
          .filter { it.isNotBlank() }.joinToString("\n")
        piece.copy(text = content)
      })
      val hiddenSender = ticket["hideSender"].bool == true
      val sent = ticket["comment"].str.orEmpty()
      // Hidden-sender forwards are rendered as the user's own text, others as agent text. Both
      // include the comment.
      val restored = if (hiddenSender) Forwards.ownText(ref, sent) else Forwards.agentText(ref, sent)
      // The attachments block follows after a blank line, and only if at least one file was
      // uploaded.
      val sentText = (listOf(restored) + if (refs.isEmpty()) emptyList() else listOf(HappierClient.attachmentsBlock(refs)))
        .joinToString("\n\n")
      return item.copy(
        text = sentText,
        displayText = if (hiddenSender) restored else ticket["comment"].str,
        extraMeta = (if (hiddenSender) mapOf("homeagentForwardHiddenV1" to Forwards.hiddenMeta(sent)) else mapOf("homeagentForwardV1" to Forwards.meta(ref))) +
          (if (refs.isEmpty()) emptyMap() else HappierClient.attachmentsMeta(refs)),
        preparation = null,
        preparationStatus = null,
      )
    } finally {
      // Covers a fetched temporary file left behind when an exception escapes before its normal
      // deletion.
      fetched?.let { if (it.temporary) it.file.delete() }
    }
  }
}
