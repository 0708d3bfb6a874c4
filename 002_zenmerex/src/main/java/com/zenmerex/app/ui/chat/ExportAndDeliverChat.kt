/*
 * Exports a session's chat as Markdown and delivers it by copying, saving or sharing, reporting
 * the outcome through the controller. Rows come from the client and are rendered on the default
 * dispatcher; a failure in either step becomes an error message.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatExport
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportAndDeliverChat(
    ui: ChatScreenUi,
    client: HappierClient,
    session: SessionInfo,
    contentAccount: AccountRef,
    fileCtx: FileContext,
    agent: AgentKind,
    opts: ChatExport.Options,
    target: String,
    platform: ChatPlatform,
    controller: ChatController,
) {
    val result = runCatching {
        // whole is false when the client returned only part of the chat, which triggers the later
        // notice.
        val (rows, whole) = client.exportRows(session.id)
        // Rendering the export is CPU work: keep it off the UI thread.
        val md = withContext(Dispatchers.Default) {
            renderChatExport(rows, client, session, contentAccount, fileCtx, agent, opts)
        }
        md to whole
    }
    result.onSuccess {
        val (md, whole) = it
        val name = ChatExport.fileName(session.title)
        // Any target other than "copy" or "save" falls through to sharing.
        when (target) {
            "copy" -> { // Clipboards can't hold megabytes: copy at most 400k chars.
                platform.copyText(session.title, md.take(400_000))
                controller.emit(
                    if (md.length > 400_000) "Скопировано начало чата — целиком используйте «Файл»"
                    else "Скопировано",
                )
            }
            "save" -> platform.saveExport(name, md)
            else -> platform.shareExport(name, session.title, md)
        }
        // Copy is skipped because it already reports its own truncation.
        if (!whole && target != "copy") {
            controller.emit("Чат очень длинный: в файл вошли его последние сообщения")
        }
        // The export dialog closes only on success, so after a failure it stays open.
        ui.setExportOpen(false)
    }
    result.onFailure { controller.emit("Экспорт не удался: " + ErrorText.of(it)) }
    // Reached after success or a caught failure, ending the exporting state.
    ui.setExporting(false)
}
