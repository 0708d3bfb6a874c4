/*
 * Fetches a session's export rows, builds Markdown from them on a background dispatcher, then
 * copies, saves or shares it depending on target. Every outcome is reported through controller
 * messages. Only success closes the export panel, while the exporting flag is cleared either way.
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

/**
 * تصدير المحادثة: يجلب صفوفها من السيرفر ([HappierClient.exportRows]) ويبني نصّ الـ Markdown
 * في الخلفية، ثم ينسخه أو يحفظه أو يشاركه حسب [target]. أيّ خطأ في البناء يُبلَّغ برسالة.
 */
suspend fun exportChat(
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
    // Takes the second value returned by exportRows; if the fetch fails it stays true.
    var whole = true
    runCatching {
        val (rows, all) = client.exportRows(session.id)
        whole = all
        // The Markdown build runs on Dispatchers.Default, and its result becomes md in onSuccess.
        withContext(Dispatchers.Default) {
            exportChatMarkdown(rows, client, session, contentAccount, fileCtx, agent, opts)
        }
    }.onSuccess { md ->
        val name = ChatExport.fileName(session.title)
        if (target == "copy") {
            // Clipboard text is capped at 400,000 characters; a 500,000-character export copies
            // only its first 400,000 and emits the partial-copy message.
            platform.copyText(session.title, md.take(400_000))
            controller.emit(if (md.length > 400_000) "Скопировано начало чата — целиком используйте «Файл»" else "Скопировано")
        } else if (target == "save") {
            platform.saveExport(name, md)
        } else {
            platform.shareExport(name, session.title, md)
        }
        // Copy is excluded because it reports its own length message.
        if (!whole && target != "copy") controller.emit("Чат очень длинный: в файл вошли его последние сообщения")
        ui.exportOpen = false
    }.onFailure { controller.emit("Экспорт не удался: ${ErrorText.of(it)}") }
    // Runs after both success and failure.
    ui.exporting = false
}
