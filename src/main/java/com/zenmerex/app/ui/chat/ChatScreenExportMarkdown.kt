/*
 * Builds the Markdown text of a session's chat export: raw rows are normalized and passed through
 * PeerTurns.sends, wrapped in a per-message content projection, then rendered by
 * ChatExport.markdown.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatKind
import com.zenmerex.app.core.contracts.ChatRef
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

// Markdown для экспорта чата.

internal fun exportChatMarkdown(
    rows: List<RawMessage>, client: HappierClient, session: SessionInfo,
    contentAccount: AccountRef, fileCtx: FileContext, agent: AgentKind?,
    opts: ChatExport.Options,
): String {
    // The same list feeds both the content projection and the final Markdown.
    val all = PeerTurns.sends(ChatNormalizer.normalize(rows), client.sessions.value, session.id)
    val ref = ChatRef(contentAccount, ChatKind.Work, session.id)
    val msgCtx = MessageFileContext(fileCtx.machineId, fileCtx.cwd, fileCtx.home)
    // The lambda reports whether a message is gone, keyed by session id, relay id and local id.
    val transcriptProj = SessionMessageContents.agent(
        ref, msgCtx, all, rows,
    ) { a -> client.messageChanges.isGone(session.id, a.relayId, a.localId) }
    // The regex shortens only a leading home directory, e.g. /home/dev/proj becomes ~/proj; a null
    // path stays null.
    return ChatExport.markdown(session.title, agent?.title ?: "Агент",
        session.path?.replace(Regex("^/home/[^/]+"), "~"), all, opts, contents = transcriptProj)
}
