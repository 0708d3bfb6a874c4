/*
 * Holds one machine's server record. Every derived property below is a getter, so it reads the
 * metadata or daemonState JSON again on each access rather than caching it.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.ContentCipher
import kotlinx.serialization.json.JsonObject

data class MachineInfo(
    val id: String,
    val active: Boolean,
    val activeAt: Long,
    val metadata: JsonObject?,
    val daemonState: JsonObject?,
    val cipher: ContentCipher?,
    val revoked: Boolean,
    val metadataVersion: Long = 0,
) {
    /**
     * Tries a local name for the id first, then displayName, then host. With none of these, an id
     * like "abcdef123456" shows as "abcdef12".
     */
    val host: String get() = LocalMachineNames.byId[id] ?: metadata["displayName"].str ?: metadata["host"].str ?: id.take(8)
    val hostname: String? get() = metadata["host"].str
    val homeDir: String? get() = metadata["homeDir"].str
    /**
     * Falls back to homeDir when zenmerexHome is absent.
     */
    val zenmerexHome: String? get() = metadata["zenmerexHome"].str ?: homeDir
    val cliVersion: String? get() = metadata["happyCliVersion"].str
    val daemonBuild: String? get() = runnerBuildOf(metadata["happyLibDir"].str)
    val platform: String? get() = metadata["platform"].str
    /**
     * Only the exact status string "running" yields true.
     */
    val daemonRunning: Boolean get() = daemonState["status"].str == "running"
    val supportsPendingActivation: Boolean get() = daemonState["daemonPendingSessionActivationSupported"].bool == true
}
