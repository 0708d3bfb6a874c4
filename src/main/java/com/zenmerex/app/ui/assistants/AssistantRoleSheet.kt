/*
 * Shows a sheet for editing one assistant's caption role, which is stored under an avatar key
 * derived from its session. The text field changes only local state until the save button launches
 * the account-settings update in this composition's coroutine scope. While that update runs, the
 * sheet is busy and ignores dismiss requests. Success closes the sheet; failure shows an error
 * text and re-enables the button.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Hint

import kotlinx.coroutines.launch

/**
 * Правка короткой **подписи-роли** под именем помощника. Пустое значение допустимо. Сохранение идёт
 * через [HappierClient.updateAccountSettings] с [Assistants.withRole]; пока оно идёт, лист не закрывается.
 */
@Composable
fun AssistantRoleSheet(
    client: HappierClient,
    a: Assistants.Assistant,
    onDismiss: () -> Unit,
) {
    // Without an avatar key this returns early, so nothing is rendered and onDismiss is never
    // called.
    val key = Assistants.avatarKey(a.session) ?: return
    // Keyed by the avatar key, so the field restarts from the stored role if the key changes; a
    // null role starts as an empty field.
    var role by remember(key) { mutableStateOf(a.role ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The lambda reads busy when it is invoked, so a swipe or outside tap during saving does
    // nothing.
    val dismiss = remember(onDismiss) { { if (!busy) onDismiss() } }

    // busy is set before launching so the button disables at once; success calls onDismiss
    // directly, past the busy guard.
    val save: () -> Unit = {
        busy = true
        scope.launch {
            runCatching { client.updateAccountSettings { Assistants.withRole(it, key, role) } }
                .onSuccess { onDismiss() }
                .onFailure { t -> error = ErrorText.of(t, "Не удалось сохранить"); busy = false }
        }
    }

    AdaptiveSheet(onDismiss = dismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Роль", style = MaterialTheme.typography.titleLarge)

            AppTextField(
                value = role,
                onValueChange = { role = it },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("Подпись") },
                placeholder = { AppText("Без подписи") },
                singleLine = true,
            )
            Hint("Подпись под именем. На характер и поручения не влияет; можно оставить пустой.")

            error?.let { msg ->
                AppText(
                    msg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Button(
                onClick = save,
                enabled = !busy && role.trim() != (a.role ?: ""),
                modifier = Modifier.fillMaxWidth(),
            ) {
                AppText(if (busy) "Сохраняю…" else "Сохранить")
            }
        }
    }
}
