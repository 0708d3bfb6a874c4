package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import com.zenmerex.app.core.assistants.AssistantGroups
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.ui.Group

/**
 * Builds the list of chats the recipient may trust as senders. The recipient itself is never
 * offered.
 */
fun peerTrustCandidates(
    recipient: SessionInfo,
    sessions: Map<String, SessionInfo>,
    machines: Map<String, MachineInfo> = emptyMap(),
): List<PeerTrustCandidate> {
    // Only own chats other than the recipient enter the pool, so both assistant groups and regular
    // chats are drawn from it.
    val all = sessions.values
        .filter { it.id != recipient.id && Assistants.isOwnChat(it) }
    // Computed once and handed to machineTitle for every assistant, instead of being rebuilt on
    // each call to where.
    val allAssistants = Assistants.list(all)
    // Имя компьютера, на котором работает ассистент.
    fun where(s: SessionInfo) =
        AssistantGroups.machineTitle(s.machineId, { machineTitleOf(machines, it) }, allAssistants)
    // Ассистенты — группой по пути: доверие выдаётся по path, поэтому
    // копии в одной папке объединяются в одного кандидата.
    val assistants = allAssistants
        .groupBy { PeerHolds.Trust(path = it.session.path).id }.values
        .map { copies ->
            PeerTrustCandidate(
                trust = PeerHolds.Trust(path = copies.first().session.path,
                    title = copies.map { it.session.title }.distinct().joinToString(", ")),
                title = copies.map { it.session.title }.distinct().joinToString(", "),
                subtitle = "${copies.map { where(it.session) }.distinct().joinToString(" · ")} · все чаты",
                hierarchical = true,
            )
        }
    // Обычные чаты этой машины вне архива — выбираются по одному, свежие сначала.
    val regular = all
        .filter { it.machineId == recipient.machineId && !it.inArchive && !Assistants.isAssistant(it) }
        .sortedByDescending { it.lastActivityAt }
        .map { s -> PeerTrustCandidate(PeerHolds.Trust(id = s.id, title = s.title),
            s.title, s.path, false) }
    // Assistant groups come first and may come from any machine. Regular chats follow and are
    // limited to the recipient's machine.
    return assistants + regular
}

/** Краткое описание списка доверенных отправителей. */
fun peerTrustSummary(entries: List<PeerHolds.Trust>): String =
    if (entries.isEmpty()) "Ни от кого" else
        if (entries.size <= 2) entries.joinToString(", ") { it.label() }
        else "${entries.size} отправителя"

/** Группа настроек «Сообщения от других чатов». */
@Composable
fun PeerTrustGroup(summary: String, onOpen: () -> Unit) {
    Group(
        title = "Сообщения от других чатов",
        description = "Выбранные ваши чаты могут передавать поручения с правами этого чата",
    ) { peerTrustGroupContent(summary = summary, onOpen = onOpen) }
}
