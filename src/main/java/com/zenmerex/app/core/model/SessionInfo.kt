/*
 * Models one listed chat session and derives everything else from it on each read. Values in
 * metadata and agentState are read through the get/str/bool/arr/obj helpers, which accept a null
 * object or a missing key and give null down the chain. No getter caches anything: models, modes
 * and permissionRequests rebuild their lists on every access. markedStale returns a corrected copy
 * rather than changing this one, so callers swap the instance.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.ContentCipher
import kotlinx.serialization.json.JsonObject

/**
 * One chat session as the server lists it; [metadata] and [agentState] arrive opened. Fields after
 * [lastViewedSessionSeq] are server state the list may carry; the rest is read off [metadata]
 * (what the session's machine writes: machineId, path, host, flavor, summary, models, modes...)
 * and [agentState] (permission requests, who controls the session).
 */
data class SessionInfo(
    val id: String,
    val seq: Long,
    val active: Boolean,
    val activeAt: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long?,
    val pendingSettled: Boolean,
    val metadata: JsonObject?,
    val metadataVersion: Long,
    val agentState: JsonObject?,
    val agentStateVersion: Long,
    /** The session's data key as an envelope (B64); null when its content is sealed another way. */
    val encrypted: String?,
    val encryptionMode: String,
    val pendingCount: Int,
    val pendingVersion: Long?,
    /** "active" while the agent process runs a turn, else "idle". */
    val runState: String?,
    /** Status of the latest turn: "in_progress", "completed", "cancelled", "failed". */
    val detectedRunState: String?,
    val peerVersion: Long,
    val lastViewedSessionSeq: Long?,
    /** The latest turn's failure (`source`, `provider`, `occurredAt`, `usageLimit`...), if any. */
    val runtimeIssue: JsonObject? = null,
    val thinkingAt: Long? = null,
    /** A failure of the message stream itself, in the shape of [runtimeIssue]. */
    val streamError: JsonObject? = null,
    val archivedAt: Long? = null,
    val modifiedAt: Long? = null,
    /** Null or "owner" for the account's own sessions, else the level it was shared with. */
    val accessLevel: String? = null,
    val latestTurnStatusObservedAt: Long? = null,
    /** The id of the agent's latest turn, as its machine reports it. */
    val latestTurnId: String? = null,
    /** Pending messages held back (not deliverable yet), part of [pendingCount]. */
    val pendingBlockedCount: Int = 0,
    /** Group chats: how far each member has read, by member id. */
    val peerReadCursors: Map<String, Long>? = null,
    val readState: ReadState? = null,
    /** Opens this session's content; null until its data key is known. */
    val cipher: ContentCipher? = null,
) {
    /**
     * Carries the server's unread state string as is.
     */
    data class ReadState(val unreadState: String?)

    /**
     * With metadata null, this and every other metadata getter gives null rather than throwing.
     */
    val machineId: String? get() = metadata["machineId"].str
    val path: String? get() = metadata["path"].str
    val host: String? get() = metadata["host"].str
    val agent: AgentKind? get() = AgentKind.of(metadata["flavor"].str)
    /**
     * Falls back to the agent kind's title when the machine wrote no provider.
     */
    val detectedProvider: String? get() = metadata["provider"].str ?: agent?.title

    /** The summary the agent gave, else the session's name, else its folder, else «Диалог». */
    val title: String
        get() = metadata["summary"]["text"].str?.takeIf { it.isNotBlank() }
            ?: metadata["name"].str?.takeIf { it.isNotBlank() }
            ?: path?.let(RemotePath::name)?.takeIf { it.isNotBlank() }
            ?: "Диалог"

    /**
     * The same text as title.
     */
    fun displayName(): String = title

    /**
     * Both keys are the plain session id.
     */
    val sessionKey: String get() = id
    val sessionFullId: String get() = id

    /** Started outside the app (in a terminal on the machine) rather than by it. */
    val isDirect: Boolean get() = metadata["direct"].bool == true

    /**
     * Parsed again on every read, so it should be kept in a local value when used in a loop.
     */
    val models: List<ModelInfo> get() = parseModels(metadata)
    val currentModelId: String? get() = metadata["currentModelId"].str
    val appliedModelId: String? get() = metadata["appliedModelId"].str
    val effort: String? get() = metadata["effort"].str
    /**
     * Passed through canonicalPermissionMode, so the result can differ from the raw metadata
     * string.
     */
    val permissionMode: String? get() = canonicalPermissionMode(metadata["permissionMode"].str)
    val modes: List<ModeInfo>
        get() = metadata["availableModes"].arr.orEmpty().mapNotNull { m ->
            val id = m["id"].str ?: return@mapNotNull null
            // A mode without an id is dropped earlier; a missing name falls back to the id.
            ModeInfo(id, m["name"].str ?: id, m["description"].str)
        }
    val currentModeId: String? get() = metadata["currentModeId"].str
    /**
     * Derived from the happyLibDir path the machine wrote, through runnerBuildOf.
     */
    val runnerBuild: String? get() = runnerBuildOf(metadata["happyLibDir"].str)

    /**
     * Whichever of the last update and the last activity is later.
     */
    val lastActivityAt: Long get() = maxOf(updatedAt, activeAt)
    val inArchive: Boolean get() = archivedAt != null

    /**
     * Aliases of the server's runState and detectedRunState.
     */
    val runtimeActivityState: String? get() = runState
    val latestTurnStatus: String? get() = detectedRunState

    /** The agent is running a turn right now. */
    val isWorking: Boolean get() = active && runState == "active"

    @JvmName("isWorkingNow")
    fun isWorking(): Boolean = isWorking

    /** Read up to an older message than the last one. */
    val unread: Boolean get() = lastViewedSessionSeq != null && lastViewedSessionSeq < seq

    /** Never marked read at all. */
    val untracked: Boolean get() = lastViewedSessionSeq == null

    /**
     * Usage-limit issues are split from all others. currentRuntimeIssue falls back to streamError
     * when the runtime issue is a usage limit, so the two getters never return the same object.
     */
    val usageLimitIssue: JsonObject? get() = runtimeIssue?.takeIf { it["source"].str == "usage_limit" }
    val currentRuntimeIssue: JsonObject?
        get() = runtimeIssue?.takeIf { it["source"].str != "usage_limit" } ?: streamError

    /** Open tool permission requests in `agentState.requests` (id -> {tool, arguments, createdAt}), oldest first. */
    val permissionRequests: List<PermissionRequest>
        get() = agentState["requests"].obj.orEmpty().map { (id, r) ->
            PermissionRequest(id, r["tool"].str.orEmpty(), r["arguments"].obj, r["createdAt"].long ?: 0L)
        }.sortedBy { it.createdAt }

    /**
     * Rebuilds and sorts the whole request list just to test whether it is empty.
     */
    val awaitsAnswer: Boolean get() = permissionRequests.isNotEmpty()
    /**
     * Null when agentState lacks the flag, which is distinct from false.
     */
    val controlledByUser: Boolean? get() = agentState["controlledByUser"].bool

    /** Background tasks the agent keeps running: a count or a list of them. */
    val backgroundTasks: Int
        get() = agentState["backgroundTasks"].let { it.arr?.size ?: it.int ?: 0 }

    /**
     * A copy with the working signal dropped when the latest turn ended more than [STALE_SIGNAL_MS]
     * before [now] and the session still reads as running; null when nothing is stale.
     */
    fun markedStale(now: Long): SessionInfo? {
        // Only a session still marked active whose latest turn is in ENDED_TURN can be stale; a
        // turn that is still in progress never is.
        if (runState != "active" || detectedRunState !in ENDED_TURN) return null
        // Falls back to updatedAt when the server gave no time for when it saw the turn status.
        val seen = latestTurnStatusObservedAt ?: updatedAt
        // For example, seen 1000 and now 1000 + STALE_SIGNAL_MS + 1 give a copy with runState
        // "idle", so isWorking turns false. Exactly STALE_SIGNAL_MS later still gives null.
        return if (now - seen > STALE_SIGNAL_MS) copy(runState = "idle") else null
    }
}
