/*
 * Builds one session's Markdown export by passing the raw rows through three steps: normalization
 * and peer-turn selection, content resolution for the agent chat with a server-deletion check, and
 * rendering. The list returned by the first step goes to both later steps, so contents and
 * rendered messages cover the same turns. Deletion is looked up per message in
 * client.messageChanges, keyed by session id plus relay and local ids.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageAddress
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatExport
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.PeerTurns
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileContext

/** Собирает Markdown-экспорт диалога с учётом сообщений, удалённых на сервере. */
fun buildChatMarkdown(
    rows: List<RawMessage>,
    client: HappierClient,
    session: SessionInfo,
    contentAccount: AccountRef,
    fileCtx: FileContext,
    agent: AgentKind?,
    opts: ChatExport.Options,
): String {
    // Normalized turns are combined with the client's current session list and this session's id;
    // the result, live, is reused below.
    val live = PeerTurns.sends(
        turns = ChatNormalizer.normalize(rows),
        others = client.sessions.value,
        currentSessionId = session.id,
    )
    // Contents are keyed to a Work chat of contentAccount with the session id, and fileCtx fields
    // are renamed into MessageFileContext; raw rows go in alongside live.
    val social = SessionMessageContents.agent(
        chat = ChatRef(contentAccount, ChatKind.Work, session.id),
        fileContext = MessageFileContext(
            machineId = fileCtx.machineId,
            primaryWorkingDirectory = fileCtx.cwd,
            homeDirectory = fileCtx.home,
        ),
        messages = live,
        allowedAgentRows = rows,
        isDeleted = { reference: MessageAddress ->
            client.messageChanges.isGone(
                sessionId = session.id,
                relayId = reference.relayId,
                localId = reference.localId,
            )
        },
    )
    // A null agent gives the title "Агент"; a path "/home/dev/app" becomes "~/app", "/srv/app" is
    // unchanged, and a null path stays null.
    return ChatExport.markdown(
        title = session.title,
        agentTitle = agent?.title ?: "Агент",
        // Домашний каталог пользователя сокращается до «~»
        machine = session.path?.replace(Regex("^/home/[^/]+"), "~"),
        messages = live,
        opts = opts,
        contents = social,
    )
}
