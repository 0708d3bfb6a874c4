/*
 * Shows the invite codes the user has issued and a sheet for creating a new one. InvitesPage loads
 * the list through client.invites() inside a LaunchedEffect keyed on a round counter, so each
 * increment of round (from Retry or from closing the sheet) fetches the list again. The sheet
 * sends the typed note to createInvite and then switches to a result view. That view shows the
 * code and a message built by Invites.message, with Share and Copy buttons. Closing the sheet
 * hides it and bumps round, so the new invite appears in the list.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.Invites
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.FilledTonalButton
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.cardColor
import com.zenmerex.app.ui.theme.monoFamily
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Day number plus abbreviated Russian month name. It is shared by every status line in
 * inviteStatus.
 */
private val DAY = SimpleDateFormat("d MMM", Locale.forLanguageTag("ru"))

/** Приглашения: список выданных кодов и выдача нового. */
@Composable
fun InvitesPage(client: HappierClient, share: (String) -> Unit) {
    // Null means the list has not loaded yet, which keeps "loading" apart from "loaded but empty".
    // A null reply from invites() becomes an empty list through orEmpty.
    var invites by remember { mutableStateOf<List<Invites.Invite>?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    // Reload key. Each increment restarts the LaunchedEffect below.
    var round by remember { mutableIntStateOf(0) }
    var making by remember { mutableStateOf(false) }

    // Runs on first composition and again on every round change. Clearing failed first hides the
    // error notice while a retry is in flight. On failure the previous list is kept, so it stays
    // visible under the notice.
    LaunchedEffect(round) {
        failed = null
        runCatching { client.invites() }
            .onSuccess { invites = it.orEmpty() }
            .onFailure { failed = ErrorText.of(it, "нет связи с сервером") }
    }

    Group(
        footer = "Код впускает одного человека и действует 7 дней. Другу нужно скачать ZenmeRex и выбрать «Создать аккаунт по приглашению»."
    ) {
        ActionRow("Новое приглашение", Icons.Outlined.PersonAdd) { making = true }
    }

    failed?.let {
        Notice("Список приглашений не загрузился: " + it, error = true,
            actionLabel = "Повторить", onAction = { round++ })
    }

    val list = invites
    // If the list is still null and the load failed, no group is drawn and only the notice shows.
    // If it is null with no failure, an empty untitled group serves as a placeholder.
    when {
        list == null && failed == null -> Group { }
        list != null && list.isEmpty() -> Group("Выданные") { }
        list != null -> Group("Выданные") {
            // A divider goes before every row except the first, so dividers appear only between
            // rows.
            list.forEachIndexed { i, inv ->
                if (i > 0) RowDivider()
                // The title is the optional note plus the hint prefixed with an ellipsis. For
                // example, note "sister" and hint "7K2Q" give "sister · …7K2Q". With no note the
                // title is just "…7K2Q".
                InfoRow(
                    title = listOfNotNull(inv.note, "…" + inv.hint).joinToString(" · "),
                    trailing = inviteStatus(inv)
                )
            }
        }
    }

    if (making) {
        // Closing hides the sheet and bumps round, so a freshly created invite is fetched into the
        // list.
        InviteSheet(client, share) {
            making = false
            round++
        }
    }
}

/**
 * Timestamps are read as epoch milliseconds via Date(Long). For "used" with no usedAt, trim drops
 * the trailing space. Any status other than "used" or "expired", including unknown values, shows
 * the expiry date.
 */
fun inviteStatus(i: Invites.Invite): String = when (i.status) {
    "used" -> ("использовано " + (i.usedAt?.let { DAY.format(Date(it)) } ?: "")).trim()
    "expired" -> "истекло"
    else -> "ждёт до " + DAY.format(Date(i.expiresAt))
}

@Composable
private fun InviteSheet(client: HappierClient, share: (String) -> Unit, onClose: () -> Unit) {
    // This scope belongs to the sheet's composition, and the create request is launched in it from
    // the click handler.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the created code and its expiry time. Once it is non-null, the sheet switches from the
    // form to the result view.
    var made by remember { mutableStateOf<Pair<String, Long>?>(null) }
    var copied by remember { mutableStateOf(false) }

    AdaptiveSheet(onClose) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val done = made
            if (done == null) {
                AppText("Новое приглашение", style = MaterialTheme.typography.titleLarge)
                AppTextField(
                    value = note,
                    onValueChange = { note = it.take(80) },
                    placeholder = { AppText("Кому?") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // While busy is true the button is disabled, which blocks a second create request
                // until the first returns. Any earlier error is cleared before each attempt.
                Button(
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            runCatching { client.createInvite(note) }
                                .onSuccess { made = it.first to it.second }
                                .onFailure { error = ErrorText.of(it, "нет связи") }
                            // Reset after both success and failure, so the button becomes usable
                            // again.
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(14.dp)
                ) {
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        AppText("Создать")
                    }
                }
                error?.let {
                    AppText("Приглашение не создано: " + it, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                val (code, expiresAt) = done
                // Rebuilt on each recomposition from the code, the expiry and the server URL in
                // the client's credentials. The text shown here is exactly what Share and Copy
                // send.
                val message = Invites.message(code, expiresAt, client.creds.serverUrl)
                AppText("Приглашение готово", style = MaterialTheme.typography.titleLarge)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = cardColor()
                ) {
                    // Lets the user select and copy just the code, apart from the full message.
                    SelectionContainer {
                        AppText(
                            code,
                            style = MaterialTheme.typography.headlineSmall.copy(fontFamily = monoFamily),
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                }
                AppText(message, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(
                    onClick = { share(message) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) {
                    AppText("Поделиться")
                }
                FilledTonalButton(
                    onClick = { clipboard.setText(AnnotatedString(message)); copied = true },
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) {
                    Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(18.dp))
                    // The leading spaces separate the label from the icon. Once set, copied stays
                    // true for as long as the sheet lives.
                    AppText(if (copied) "  Скопировано" else "  Скопировать")
                }
            }
        }
    }
}
