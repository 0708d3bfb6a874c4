/*
 * Shows the sheet for content shared into the app from outside and forwards it to the chats the
 * user picks. The share's state flow decides which screen appears: a waiting screen, a retry
 * screen after a failed preparation, or the forward picker once the files are ready. Before any of
 * these, the share must be claimed for the account of the current client. The sending and
 * dismissed flags are shared between dismiss and onSent: whichever runs last closes the share, so
 * a send still in flight is never closed under it.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.chat.ForwardSheet
import com.zenmerex.app.ui.chat.LocalThumb
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.sideways
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Sheet for an incoming share: once the shared files are prepared, it lets the user pick the chats
 * to forward them to through the forward surface. The share is only sent under the account it was
 * claimed for.
 */
@Composable
fun IncomingShareSheet(
    client: HappierClient,
    registry: ChatRegistry,
    share: IncomingShare,
    onDismiss: () -> Unit,
) {
    // Collected as Compose state, so each new share state recomposes the sheet and switches it
    // between the waiting, failed and ready branches.
    val state by share.state.collectAsState()
    // Keyed on the client, so a new client gives a new account id; that id is used both for the
    // claim and for prepareCopies.
    val account = remember(client) { Accounts.idOf(client.creds) }
    val scope = rememberCoroutineScope()
    // True from the moment a send starts until onSent runs; dismiss reads it to leave closing the
    // share to onSent.
    var sending by remember { mutableStateOf(false) }
    /** Set once the user leaves the sheet; a send that settles afterwards then closes the share. */
    var dismissed by remember { mutableStateOf(false) }
    // The close is launched in the registry's shareScope with NonCancellable, so the close block
    // keeps running even after this composable has left composition.
    val dismiss: (() -> Unit) = {
        dismissed = true
        onDismiss()
        if (!sending) registry.shareScope.launch(NonCancellable) { share.close() }
    }
    // Prepare the shared files into the registry's spool.
    LaunchedEffect(share) { share.prepare(registry.shareSpool) }
    // Checked on every recomposition, before any branch is drawn.
    if (!share.claim(account)) {
        // The share belongs to another account: only offer to close.
        AdaptiveSheet(onDismiss = dismiss) {
            Notice(
                "Аккаунт изменился. Поделитесь файлом заново для этого аккаунта.",
                isError = true,
                actionLabel = "Закрыть",
                onAction = dismiss,
            )
        }
        // Returning here keeps the forward picker from being built at all, so nothing can be sent
        // from this share under a different account.
        return
    }
    when (val s = state) {
        is IncomingShare.State.Ready -> {
            // Rebuilt only when the share or its ready state changes, not on every recomposition.
            val ref = remember(share, s) { share.preview() }
            ForwardSheet(
                client = client,
                source = null,
                ref = ref,
                onDismiss = dismiss,
                scope = registry.shareScope,
                onSent = { r ->
                    sending = false
                    if (r.failed.isEmpty() || dismissed) {
                        // Reached when every target succeeded, or when the user had already left.
                        // For example, with three targets of which one failed and the sheet still
                        // open, nothing happens here, and the share stays available for a retry.
                        onDismiss()
                        // Needed because dismiss skips the close while sending is true, so the
                        // share would otherwise stay open.
                        registry.shareScope.launch(NonCancellable) { share.close() }
                    }
                    // otherwise keep the share so the user can retry from it
                },
                comment = share.text,
                fromShare = true,
                header = {
                    Row(
                        modifier =
                            Modifier.fillMaxWidth()
                                .sideways(rememberScrollState())
                                .padding(horizontal = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each prepared file gets one column, at most 140dp wide, inside a row
                        // that scrolls sideways.
                        s.files.forEach { file ->
                            Column(
                                modifier = Modifier.widthIn(max = 140.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Only image files get a 72dp local thumbnail; other files show
                                // just their name below.
                                if (file.isImage) LocalThumb(
                                    file = file.file,
                                    size = 72.dp,
                                ) { Icon(Icons.Outlined.Image, contentDescription = null) }
                                AppText(
                                    file.name,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                },
                onEnsureDmChat = registry::createShareChat,
                onPrepareUploads = { count -> share.prepareCopies(account, count, registry.shareSpool) },
                send = { targetChatId, _, captionText, _ ->
                    sending = true
                    share.sendOnce(targetChatId) {
                        // only send while the app lock doesn't hide content and the share is still active
                        if (AppLock.current?.contentHidden() != true &&
                            registry.shareActive
                        ) {
                            // Only the target chat and the caption reach the registry; the send
                            // lambda ignores its second and fourth arguments.
                            registry.sendShare(share, targetChatId, captionText)
                        } else {
                            // Returned as a failed outcome instead of sending, so the picker
                            // reports the failure and onSent keeps the share.
                            ForwardOutcome(
                                false, "Откройте ZenmeRex заново",
                            )
                        }
                    }
                },
            )
        }
        else -> {
            // Not ready yet, or preparing the files failed.
            AdaptiveSheet(onDismiss = dismiss) {
                // The state here is never Ready, because Ready is handled by the outer branch.
                when (s) {
                    is IncomingShare.State.Failed -> {
                        // The retry runs prepare in the composition's own scope, so it is
                        // cancelled if the sheet leaves composition.
                        Notice(
                            s.message,
                            isError = true,
                            actionLabel = "Повторить",
                            onAction = { scope.launch { share.prepare(registry.shareSpool) } },
                        )
                        // Cancelling goes through dismiss, so the share is also closed when no
                        // send is pending.
                        TextButton(dismiss) { AppText("Отмена") }
                    }
                    else ->
                        EmptyState(
                            icon = Icons.Outlined.HourglassEmpty,
                            title = "Готовим вложения",
                            subtitle = "Выбор получателей откроется после подготовки файлов.",
                            actionLabel = "Отмена",
                            onAction = dismiss,
                        )
                }
            }
        }
    }
}
