/*
 * Keeps assistant sessions and their instruction files in line with the account settings. start
 * watches the session and settings flows together, finds assistant sessions whose title differs
 * from the configured name and renames them, retrying each session at most once per RETRY_MS. due
 * decides which instruction edits an assistant still needs, and the result's rework and workFolder
 * flags are passed into addSections. addSections reads CLAUDE.md and AGENTS.md, builds the edits
 * with personaWrites, writes them back and then records finished steps in the account settings.
 * renameAssistant and setCharacter rewrite the same two files for a name change or a character
 * text.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Следит за сессиями ассистентов и приводит их заголовки, инструкции и отметки
 * в настройках аккаунта к актуальному виду.
 */
class AssistantTitles(private val client: HappierClient) {

    /**
     * Когда последний раз пробовали поправить сессию.
     */
    private val tried = ConcurrentHashMap<String, Long>()

    /**
     * Ключи ассистентов, чьи файлы сейчас переписываются.
     */
    private val migrating = ConcurrentHashMap.newKeySet<String>()

    /**
     * Each emission of either flow re-runs the drift check over every session, and each rename
     * runs in its own child coroutine of the collector.
     */
    fun start(scope: CoroutineScope) {
        scope.launch {
            combine(client.sessions, client.accountSettings) { sessions, settings -> sessions to settings }
                .collect { (sessions, settings) ->
                    val now = System.currentTimeMillis()
                    for (s in drifted(sessions.values, settings)) {
                        val last = tried[s.id]
                        // A session tried at t=0 is skipped by an emission at t=30_000 because
                        // 30_000 < 60_000, and is tried again from t=60_000 on.
                        if (last != null && now - last < RETRY_MS) continue
                        // The attempt time is stored before the name lookup, so a session with no
                        // configured name is also held off for the full interval.
                        tried[s.id] = now
                        val title = Assistants.nameOf(settings, s) ?: continue
                        // Rename failures are swallowed, and tried is not cleared, so a failed
                        // rename is only retried after the interval has passed.
                        launch { runCatching { client.rename(s.id, title) } }
                    }
                }
        }
    }

    /**
     * tag identifies the set of pending edits, and rework and workFolder become the matching
     * arguments of addSections.
     */
    data class Due(val tag: String, val rework: Boolean, val workFolder: Boolean = false)

    companion object {
        /**
         * Что ещё нужно дописать ассистенту, или null, если всё уже сделано.
         * [Due.tag] различает наборы поправок.
         */
        fun due(
            settings: JsonObject?,
            a: Assistants.Assistant,
            key: String,
            machine: MachineInfo?
        ): Due? {
            // The core rework and the work-folder step count only when Assistants accepts the
            // session's runner build together with the machine's daemon build; the other four
            // steps have no such gate.
            val rework = !Assistants.coreReworkDone(settings, key) &&
                Assistants.characterRunner(a.session.runnerBuild, machine?.daemonBuild)
            val work = !Assistants.workFolderDone(settings, key) &&
                Assistants.workFolderRunner(a.session.runnerBuild, machine?.daemonBuild)
            val others = !Assistants.agentsSectionDone(settings, key) ||
                !Assistants.serviceLinkDone(settings, key) ||
                !Assistants.taskOnlyDone(settings, key) ||
                !Assistants.actionToolsDone(settings, key)
            if (!rework && !work && !others) return null
            // For key "k" with both steps pending the tag is "k+core+work", and with only the four
            // plain steps pending it is just "k".
            val tag = key + (if (rework) "+core" else "") + (if (work) "+work" else "")
            return Due(tag, rework = rework, workFolder = work)
        }

        /**
         * Файлы, которые надо переписать, с их новым текстом; порядок по имени файла.
         */
        fun personaWrites(
            settings: JsonObject?,
            key: String,
            read: Map<String, String>,
            rework: Boolean,
            workFolder: Boolean = false
        ): List<Pair<String, String>> {
            val secAgents = !Assistants.agentsSectionDone(settings, key)
            val secLink = !Assistants.serviceLinkDone(settings, key)
            val secTaskOnly = !Assistants.taskOnlyDone(settings, key)
            val secFolder = workFolder && !Assistants.workFolderDone(settings, key)
            val secActions = !Assistants.actionToolsDone(settings, key)
            // With rework, bodies recovered by withoutInsertedCore replace the raw text, and a
            // recovered file counts as changed even if no section is added.
            val recovered = if (rework) Assistants.withoutInsertedCore(read) else emptyMap()
            return read.entries.sortedBy { it.key }.mapNotNull { (file, raw) ->
                var body = recovered[file] ?: raw
                // An AGENTS.md that is only a pointer is never edited, even when sections are
                // missing.
                if (file == "AGENTS.md" && Assistants.isAgentsPointer(body)) return@mapNotNull null
                var changed = recovered.containsKey(file)
                // Each with* helper returns null when it has nothing to add, so only non-null
                // results replace the body and mark the file changed.
                if (secAgents) Assistants.withAgentsSection(body, workFolder)?.let { body = it; changed = true }
                if (secLink) Assistants.withServiceLink(body)?.let { body = it; changed = true }
                if (secTaskOnly) Assistants.withTaskOnlyBullet(body)?.let { body = it; changed = true }
                if (secFolder) Assistants.withWorkFolderBullet(body)?.let { body = it; changed = true }
                if (secActions) Assistants.withActionTools(body)?.let { body = it; changed = true }
                if (changed) file to body else null
            }
        }

        /**
         * Дописывает в инструкции ассистента недостающие разделы и отмечает сделанное в настройках аккаунта.
         * Возвращает false, если CLAUDE.md прочитать не удалось, а его отсутствие не подтвердилось.
         */
        suspend fun addSections(
            client: HappierClient,
            a: Assistants.Assistant,
            key: String,
            rework: Boolean,
            workFolder: Boolean = false
        ): Boolean {
            // Without a machine or folder nothing is written or recorded, and the call still
            // reports success.
            val machineId = a.session.machineId ?: return true
            val dir = a.session.path ?: return true
            val settings = client.accountSettings.value
            val secAge = !Assistants.agentsSectionDone(settings, key)
            val secLink = !Assistants.serviceLinkDone(settings, key)
            val secTaskOnly = !Assistants.taskOnlyDone(settings, key)
            val secActions = !Assistants.actionToolsDone(settings, key)
            // Files that fail to read are left out, so a missing file and a read error look the
            // same here.
            val read = listOf("CLAUDE.md", "AGENTS.md").mapNotNull { file ->
                runCatching { client.fsRead(machineId, RemotePath.join(dir, file)) }.getOrNull()
                    ?.let { file to it }
            }.toMap()
            // The rework is attempted and recorded only when CLAUDE.md was actually read.
            val secRewrite = rework && !Assistants.coreReworkDone(settings, key) && "CLAUDE.md" in read
            val secWork = workFolder && !Assistants.workFolderDone(settings, key) && read.isNotEmpty()
            // Absence of CLAUDE.md is confirmed only by a successful listing without it; a listing
            // error gives false, so the action-tools step stays open.
            val withoutClaude = secActions && "CLAUDE.md" !in read && runCatching {
                client.fsList(machineId, dir).none { !it.isDir && it.name == "CLAUDE.md" }
            }.getOrDefault(false)
            val texts = read.mapValues { it.value.decodeToString() }
            for ((file, body) in personaWrites(settings, key, texts, secRewrite, workFolder)) {
                // read.getValue cannot fail here, because personaWrites only returns files taken
                // from read; the hash passed is of the original bytes, not of the new body.
                client.fsWrite(machineId, RemotePath.join(dir, file), body.encodeToByteArray(),
                    AssistantMemory.sha256(read.getValue(file)))
            }
            // The flags are set after all writes, and a failing fsWrite throws out of the loop
            // before any flag is recorded.
            client.updateAccountSettings { s ->
                var merged = s
                if (secAge) merged = Assistants.withAgentsSectionDone(merged, key)
                if (secRewrite) merged = Assistants.withCoreReworkDone(merged, key)
                if (secLink) merged = Assistants.withServiceLinkDone(merged, key)
                if (secTaskOnly) merged = Assistants.withTaskOnlyDone(merged, key)
                if (secWork) merged = Assistants.withWorkFolderDone(merged, key)
                // Action tools are marked done only when CLAUDE.md was read or its absence was
                // confirmed, which matches the return value below.
                if (secActions && ("CLAUDE.md" in read || withoutClaude)) merged = Assistants.withActionToolsDone(merged, key)
                merged
            }
            return !secActions || "CLAUDE.md" in read || withoutClaude
        }

        /**
         * Неархивные сессии ассистентов, чей заголовок расходится с именем в настройках аккаунта.
         */
        fun drifted(sessions: Collection<SessionInfo>, settings: JsonObject?): List<SessionInfo> =
            sessions.filter { s ->
                s.archivedAt == null && Assistants.isAssistant(s) &&
                    s.title != Assistants.nameOf(settings, s)
            }

        /**
         * Полное переименование ассистента: имя меняется в настройках, на карточке сессии и в инструкциях.
         * Возвращает файлы инструкций, которые переписать не вышло.
         */
        suspend fun renameAssistant(client: HappierClient, a: Assistants.Assistant, newName: String): List<String> {
            // Without an avatar key nothing changes at all, not even the name in the settings.
            val key = Assistants.avatarKey(a.session) ?: return emptyList()
            client.updateAccountSettings { Assistants.withName(it, key, newName) }
            // The settings get newName exactly as given, while the session card gets the trimmed
            // name, and a failed rename does not stop the file edits.
            runCatching { client.rename(a.session.id, newName.trim()) }

            val machineId = a.session.machineId ?: return emptyList()
            val dir = a.session.path ?: return emptyList()
            val untouched = mutableListOf<String>()
            for (file in listOf("CLAUDE.md", "AGENTS.md")) {
                val path = RemotePath.join(dir, file)
                // A file is reported untouched when the read fails, renamedPersona finds nothing
                // to change, or the write throws.
                val ok = runCatching {
                    val raw = client.fsRead(machineId, path)
                    val body = Assistants.renamedPersona(raw.decodeToString(), a.name, newName)
                        ?: return@runCatching false
                    client.fsWrite(machineId, path, body.encodeToByteArray(), AssistantMemory.sha256(raw))
                    true
                }.getOrDefault(false)
                if (!ok) untouched.add(file)
            }
            return untouched
        }

        /**
         * Вписывает ассистенту характер [about] в раздел «Кто ты» в `CLAUDE.md` и, если получится, в `AGENTS.md`.
         */
        suspend fun setCharacter(client: HappierClient, a: Assistants.Assistant, about: String) {
            // Unlike the other methods, a missing machine or folder is an error here rather than a
            // silent return.
            val machineId = a.session.machineId ?: error("неизвестен компьютер ассистента")
            val dir = a.session.path ?: error("неизвестна папка ассистента")

            for (file in listOf("CLAUDE.md", "AGENTS.md")) {
                val path = RemotePath.join(dir, file)

                // Ошибка чтения CLAUDE.md прерывает всё, AGENTS.md при ошибке пропускается
                val raw = runCatching { client.fsRead(machineId, path) }.getOrElse { e ->
                    if (file == "CLAUDE.md") throw e
                    continue
                }
                // A null result means the file has no «Кто ты» section; that is fatal for
                // CLAUDE.md and skipped for AGENTS.md.
                val body = Assistants.withCharacter(raw.decodeToString(), about)
                if (body == null) {
                    if (file == "CLAUDE.md") error("в инструкциях ассистента нет раздела «Кто ты»")
                    continue
                }
                client.fsWrite(machineId, path, body.encodeToByteArray(), AssistantMemory.sha256(raw))
            }
        }
        /**
         * Minimum gap of one minute between rename attempts for the same session, used by start.
         */
        private const val RETRY_MS = 60_000L

        private const val TAG = "AssistantTitles"
    }
}
