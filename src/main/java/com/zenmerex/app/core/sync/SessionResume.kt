/*
 * Builds the resume-session JSON request for a chat from its SessionInfo, throwing when the folder
 * or agent is unknown.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Запрос resume-session с agent-бэкендом чата. directory берём из metadata чата
 * (sessionWorkspaceLocationV1.machinePath), иначе из path.
 */
internal fun SessionInfo.resumeRequest(): JsonObject {
    // The metadata machinePath wins, then path; if both are null, error throws
    // IllegalStateException and no request is built.
    val directory = metadata.get("sessionWorkspaceLocationV1").get("machinePath").str
        ?: path
        ?: error("Неизвестна папка чата")
    // A missing agent also throws, so callers get either a complete request or an exception.
    val agentId = agent?.id ?: error("Неизвестен агент чата")
    return buildJsonObject {
        put("type", "resume-session")
        put("sessionId", id)
        put("directory", directory)
        put("backendTarget", jsonOf("kind" to "builtInAgent", "agentId" to agentId))
        // Id сессии бэкенда: сначала Codex, затем Claude.
        (metadata.get("codexSessionId").str ?: metadata.get("claudeSessionId").str)
            ?.let { put("resume", it) }
        metadata.get("codexBackendMode").str?.let { put("codexBackendMode", it) }
        // The descriptor is passed through as a whole JSON element when present, not read as a
        // string.
        metadata.get("agentRuntimeDescriptorV1")
            ?.let { put("agentRuntimeDescriptorV1", it) }
        put("permissionMode", permissionMode)
    }
}
