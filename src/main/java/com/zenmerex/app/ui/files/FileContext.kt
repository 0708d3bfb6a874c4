package com.zenmerex.app.ui.files

import com.zenmerex.app.core.model.MediaRefs

/** Per-session context a tappable path resolves against. `null` fields = unresolvable, so [target]
 *  returns null instead of a target. */
data class FileContext(
    val machineId: String?,
    val sessionId: String?,
    val cwd: String?,
    val home: String?,
) {
    /** Resolve a path under this context into a [FileTarget]. Without a [name], the last path segment is used. */
    fun target(raw: String, name: String? = null, size: Long? = null, mimeType: String? = null): FileTarget? {
        // Without a machine id the path has nothing to resolve against, so no target is built.
        val machine = machineId ?: return null
        val abs = MediaRefs.resolve(raw, cwd, home) ?: return null
        // An absolute path of "/srv/logs/app.log" with no name gives name "app.log". sessionId
        // may stay null.
        return FileTarget(machineId = machine, path = abs, sessionId = sessionId,
            name = name ?: abs.substringAfterLast('/'), sizeBytes = size,
            mimeType = mimeType)
    }
}
