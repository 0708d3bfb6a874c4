/*
 * Gets an attachment's bytes for forwarding, either from an existing local file or by downloading
 * it from the computer behind the source chat's session. `file` tries the local copy first and
 * otherwise streams `download` into a new temp file, which it deletes on any failure. `download`
 * looks up the session, machine and path in the client's cached state, refreshing the session once
 * if it is not cached. Most failures become an OutboxPreparationException whose retryable flag
 * tells the outbox whether to try again, but transient download errors are rethrown unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.outbox.OutboxPreparationException
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import java.io.File
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ForwardFileFetch {
    /**
     * Null when there is no localPath or the file is gone.
     */
    fun local(a: AttachmentRef): File? =
        a.localPath?.let(::File)?.takeIf(File::exists)

    suspend fun download(
        client: HappierClient,
        from: String,
        a: AttachmentRef,
        out: OutputStream,
        waitForComputer: Boolean = false,
        maxBytes: Long = 2_097_152_000L,
    ) {
        // An unknown size counts as 0 and passes this check. The transfer itself is still capped
        // by maxBytes.
        if ((a.sizeBytes ?: 0L) > maxBytes) throw OutboxPreparationException(tooBig(a.name, maxBytes), retryable = false)
        // The cached session is used when present. A refresh is tried only on a miss.
        val session = client.sessions.value[from]
            ?: try {
                client.refreshSession(from)
            } catch (e: CancellationException) {
                // Rethrown first so that the generic handler below never swallows coroutine
                // cancellation.
                throw e
            } catch (e: Exception) {
                if (SendErrors.classify(e) == SendFailure.Transient) {
                    throw OutboxPreparationException(
                        "Нет связи с сервером — «${a.name}» возьмём позже",
                        retryable = true,
                        cause = e,
                    )
                }
                // A non-transient refresh error falls through to the "chat not found" failure.
                null
            }
            ?: throw OutboxPreparationException("Чат, откуда «${a.name}», не найден", retryable = false)
        val machineId = session.machineId
            ?: throw OutboxPreparationException("Не знаю, на каком компьютере «${a.name}»", retryable = false)
        // The machine may be unknown (null). Then homeDir is null for path resolution and the
        // offline check below is skipped.
        val machine = client.machines.value[machineId]
        val path = MediaRefs.resolve(a.path ?: throw OutboxPreparationException("Не знаю, где «${a.name}»", retryable = false), session.path, machine?.homeDir)
            ?: throw OutboxPreparationException("Не знаю, где «${a.name}»", retryable = false)
        // A machine already known to be inactive fails before any transfer. It is retryable only
        // when waitForComputer is true.
        if (machine != null && !machine.active) throw downloadOffline(a, waitForComputer, machine.host)
        try {
            withContext(Dispatchers.IO) { client.downloadFile(from, machineId, path, out, maxBytes) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // The error is judged on its own only when the machine was reached and is active or
            // unknown. Every other case is reported as offline.
            if (!MachineRetry.notReached(e)) {
                val status = client.machines.value[machineId]
                if (status == null || status.active) {
                    // Matches by message prefix, so a size error from the server gets the same
                    // wording as the check above.
                    if (e.message?.startsWith("Файл слишком большой") == true) throw OutboxPreparationException(tooBig(a.name, maxBytes), retryable = false, cause = e)
                    if (SendErrors.classify(e) == SendFailure.Transient) throw e
                    throw OutboxPreparationException("Не удалось взять «${a.name}» с компьютера: ${SendErrors.describe(e)}", retryable = false, cause = e)
                }
            }
            // The computer could not be reached or is known to be offline.
            throw downloadOffline(a, waitForComputer, client.machines.value[machineId]?.host)
        }
    }

    private fun tooBig(name: String, limit: Long) = Forwards.tooBig(name, limit).message
    /**
     * The retryable flag equals waitForComputer. A null host is replaced by a generic word.
     */
    private fun downloadOffline(a: AttachmentRef, waitForComputer: Boolean, host: String?): OutboxPreparationException =
        OutboxPreparationException(
            "Компьютер «${host ?: "компьютер"}» не в сети — «${a.name}» ${if (waitForComputer) "перешлём, когда он подключится" else "не переслан. Повторите, когда он подключится"}",
            retryable = waitForComputer,
        )

    suspend fun file(client: HappierClient, from: String, a: AttachmentRef): AgentForwardFiles.Fetched {
        val max = 2_097_152_000L
        // A local copy over the limit is rejected. The second argument is false here and true for
        // the temp file created below.
        local(a)?.let { if (it.length() > max) throw OutboxPreparationException(tooBig(a.name, max), retryable = false); return AgentForwardFiles.Fetched(it, false) }
        val out = withContext(Dispatchers.IO) { File.createTempFile("forward-", ".bin") }
        try {
            // Passes waitForComputer = true, so an offline computer gives a retryable error. `use`
            // closes the stream before the result is returned.
            withContext(Dispatchers.IO) { out.outputStream() }.use { download(client, from, a, it, true, max) }
            return AgentForwardFiles.Fetched(out, true)
        } catch (e: Throwable) {
            out.delete()
            throw e
        }
    }
}
