/*
 * Scans the client's cached Codex sessions for guardian reviews, stamps a marker into their
 * metadata and stops and archives them. Rich metadata settles a session at once. Otherwise only
 * sessions with an imported id and the assessor-prompt title are checked, by reading their whole
 * transcript: direct rows through a machine RPC transcript page, others through fetchRows. A
 * transcript verdict is trusted only if a refreshed copy of the session still matches the snapshot
 * it was drawn from.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.CodexGuardianReview
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException

/** Finds Codex guardian review sessions, marks them and archives them. */
class GuardianSessions(private val client: HappierClient) {
    // Sequence last checked for each non-direct session whose transcript did not prove a guardian;
    // a probe that failed leaves the session unchecked so a later sweep tries again.
    private val checkedSeq = mutableMapOf<String, Long>()

    /** Decides whether a native Codex session is a guardian review: its metadata decides when
        present, otherwise a prompt-looking title pays one transcript page. A failed probe
        answers false, leaving the row for a later sweep. */
    suspend fun isNativeReview(machineId: String, n: HappierClient.NativeSession): Boolean {
        // Sessions from any provider other than codex are never reviews.
        if (n.providerId != "codex") return false
        if (CodexGuardianReview.hasMetadata(n.details.getObj())) return true
        // Without metadata, only a title starting with the assessor prompt is worth a transcript
        // probe.
        if (!n.title.startsWith("The following is the Codex agent history whose request action you are assessing.")) return false
        return try {
            val params = jsonOf(
                "machineId" to machineId,
                "providerId" to n.providerId,
                "remoteSessionId" to n.remoteSessionId,
                "source" to n.source,
                "direction" to "older",
            )
            val page = client.machineRpc(machineId, "daemon.directSessions.transcript.page", params)
            // A page that failed, has older items left, or was cut short is not the whole history,
            // so it cannot prove a review.
            if (page?.get("ok").getBool() != true || page?.get("hasMore").getBool() != false ||
                page?.get("truncated").getBool() == true) {
                return false
            }
            val raw = page?.get("items").getArr().orEmpty().mapNotNull { it.get("raw").getObj() }
            CodexGuardianReview.legacy(n.title, raw)
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine stops, rather than being logged as
            // an unavailable probe.
            if (e is CancellationException) throw e
            AppLog.w(TAG, "native review classification unavailable", e)
            false
        }
    }

    /**
     * Each session is handled on its own; an exception is logged and the loop moves on to the next
     * one.
     */
    suspend fun sweep() {
        for (s in client.sessions.value.values) {
            if (s.agent != AgentKind.codex) continue
            val importedId = CodexGuardianReview.importedId(s.metadata)
            if (!CodexGuardianReview.hasMetadata(s.metadata)) {
                if (importedId == null || !s.title.startsWith("The following is the Codex agent history whose request action you are assessing.")) continue
                // A session last checked at seq 12 and still at seq 12 is skipped; at seq 13 it is
                // read again. Direct sessions are never recorded, so they are probed on every
                // sweep.
                if (!s.isDirect && checkedSeq[s.id] == s.seq) continue
            }
            try {
                val hasRichMetadata = CodexGuardianReview.hasMetadata(s.metadata)
                val evidence = if (hasRichMetadata) "sessionMeta"
                else "legacyTranscript"
                val review = when {
                    // Rich metadata identifies the review with no transcript read at all.
                    hasRichMetadata -> true
                    // A native row is classified from one page of the imported transcript.
                    s.isDirect && s.machineId != null && importedId != null -> {
                        // When the metadata carries no source, the user's codexHome source is
                        // assumed.
                        val source = s.metadata?.get("directSessionV1")?.get("source").getObj()
                            ?: jsonOf("kind" to "codexHome", "home" to "user")
                        val native = HappierClient.NativeSession(
                            "codex",
                            importedId,
                            s.title,
                            s.updatedAt,
                            null,
                            s.path,
                            source,
                        )
                        isNativeReview(s.machineId!!, native)
                    }
                    else -> {
                        // Rows are read from seq 0; if more remain, the transcript is incomplete
                        // and counts as no review.
                        val (rows, more) = client.fetchRows(s.id, 0L)
                        val legacy = if (more) {
                            false
                        } else {
                            val raw = rows.sortedBy { it.seq }.mapNotNull { it.body }
                            CodexGuardianReview.legacy(s.title, raw)
                        }
                        // Any false result, including an incomplete fetch, records the seq; a true
                        // result does not, so it is judged again next time.
                        legacy.also { if (!it) checkedSeq[s.id] = s.seq }
                    }
                }
                if (!review) continue
                val current = client.refreshSession(s.id) ?: continue
                // The transcript verdict came from the older snapshot; if seq, title or imported
                // id moved since, this sweep leaves the session alone.
                if (
                    evidence == "legacyTranscript" &&
                    (
                        current.seq != s.seq ||
                            current.title != s.title ||
                            CodexGuardianReview.importedId(current.metadata) != importedId
                        )
                ) {
                    continue
                }
                // The marker is written only once; an already marked session skips the update.
                if (!CodexGuardianReview.marked(current.metadata)) {
                    client.updateMetadata(s.id) {
                        CodexGuardianReview.withMarker(it, importedId, evidence)
                    }
                }
                // A second refresh picks up the marker and the current archive state before
                // deciding.
                val fresh = client.refreshSession(s.id) ?: continue
                // Sessions already archived, or ones AutoArchive keeps, are not stopped.
                if (fresh.archivedAt != null || AutoArchive.keeps(fresh)) continue
                client.autoArchive.stopAndArchive(s.id)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.w(TAG, "archive guardian ${s.id}", e)
            }
        }
    }

    /**
     * TAG labels this class's warnings in AppLog.
     */
    companion object {
        private const val TAG = "GuardianSessions"
    }
}
