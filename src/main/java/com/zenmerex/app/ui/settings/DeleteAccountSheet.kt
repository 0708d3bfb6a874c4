/*
 * Presents permanent account deletion in two stages. The first sheet is scrollable and lists what
 * is erased for good and what stays with other users. Pressing Continue opens a second sheet where
 * the user must type a phrase before anything is deleted. Confirming starts the server deletion in
 * a coroutine scoped to this composition: success calls onDeleted, while failure shows the error
 * and unlocks the form for another try. The busy and errorMessage states are shared by both
 * sheets.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.ui.ItemRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.ConfirmByTypingSheet
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.phraseTyped

import kotlinx.coroutines.launch

/**
 * Two-step permanent account deletion.
 *
 * Step 1 states what is erased and what is not. Step 2 asks for the literal phrase to be
 * typed before the account is deleted on the server; on success [onDeleted] is called.
 */
@Composable
fun DeleteAccountSheet(
    client: HappierClient,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // While true, the typed-confirmation sheet is composed in addition to the first sheet, not in
    // place of it.
    var confirming by remember { mutableStateOf(false) }
    // Set to true before the request is launched and cleared only in the failure branch, so after
    // a successful deletion it stays true.
    var busy by remember { mutableStateOf(false) }
    // Null means no error is shown. It is cleared at the start of each attempt and on cancel, so
    // old failure text never sits next to a new attempt.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The dismiss callback does nothing while busy, so a running deletion cannot be swiped away
    // through the sheet itself.
    AdaptiveSheet({ if (!busy) onDismiss() }, busy) {
        // A weight without fill lets the column shrink to its content inside the sheet, while
        // verticalScroll keeps longer content reachable on short screens.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Удалить аккаунт?", style = MaterialTheme.typography.titleLarge)
            Group(header = "Удалится навсегда") {
                ItemRow(title = "Ваш профиль и параметры уведомлений")
                ItemRow(title = "Все ваши сессии, история и файлы")
                ItemRow(title = "Все подключённые устройства и их ключи")
                ItemRow(title = "Данные для пуш-уведомлений на всех устройствах")
            }
            Group(header = "Останется у других") {
                ItemRow(
                    title = "Участие в общих сессиях других пользователей",
                    subtitle = "Их сообщения, участники и история к ним не пропадут. " +
                        "Вы выйдете из этих сессий, как при обычном выходе.",
                )
            }
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PillButton("Отмена", onDismiss, Modifier.weight(1f), ButtonKind.Secondary, ButtonSize.Large)
                // This only reveals the confirmation step and makes no server call.
                PillButton("Продолжить", { confirming = true }, Modifier.weight(1f), ButtonKind.Danger, ButtonSize.Large)
            }
        }
    }

    if (confirming) {
        ConfirmByTypingSheet(
            title = "Удалить навсегда?",
            warning = "Аккаунт удалится с сервера со всем, что перечислено, — " +
                "отменить это нельзя. Это устройство выйдет из аккаунта.",
            phrase = DELETE_PHRASE,
            confirmLabel = "Удалить навсегда",
            busy = busy,
            errorMessage = errorMessage,
            onConfirm = {
                busy = true
                errorMessage = null
                scope.launch {
                    // runCatching sends any throwable from deleteAccount to onFailure instead of
                    // letting it escape the launched coroutine.
                    runCatching { client.deleteAccount() }
                        .onSuccess { onDeleted() }
                        .onFailure {
                            // Resetting busy after setting the message re-enables the confirmation
                            // sheet, so the user can retry or go back.
                            errorMessage = "Не удалось: ${ErrorText.of(it)}"
                            busy = false
                        }
                }
            },
            onCancel = {
                confirming = false
                errorMessage = null
            },
            "Назад",
        )
    }
}

/**
 * The exact text the user must type; the comparison rules are left to phraseTyped.
 */
const val DELETE_PHRASE = "да, удалить мой аккаунт навсегда"

/**
 * Whether [typed] matches [DELETE_PHRASE].
 */
fun deletePhraseTyped(typed: String): Boolean =
    phraseTyped(typed, DELETE_PHRASE)
