/*
 * Runs a three-stage sheet from remembered state. While no card is set, it shows a text field
 * whose trimmed text goes to `addFriendConsider` along with `card` and `notCard`. Once a card is
 * set, it shows the person and sends the request through `addFriendByCard`, handing it `result`,
 * `problem` and `busy`. Once the result is Added, it offers to open the chat through
 * `addFriendOpenChat`. The stages are tested in that order, so an Added result wins over a picked
 * card, and `problem` shows under every stage.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.launch

/**
 * Adds a friend from the card they sent (their friend link or QR text, pasted here): the card is
 * read and shown, then the request goes out; once added, the chat with them opens ([onOpenChat]).
 */
@Composable
fun AddFriendSheet(client: HappierClient, onDismiss: () -> Unit, onOpenChat: (String) -> Unit) {
    // This scope ends with the sheet's composition, so work still running is cancelled when the
    // sheet closes.
    val scope = rememberCoroutineScope()
    val payload = remember { mutableStateOf("") }
    val card = remember { mutableStateOf<FriendInvite.Card?>(null) }
    val notCard = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<HappierClient.FriendScan?>(null) }
    val problem = remember { mutableStateOf("") }
    // `busy` disables the pressed button while its coroutine runs; the coroutine is handed the
    // state to reset.
    val busy = remember { mutableStateOf(false) }
    AdaptiveSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText("Добавить друга", style = MaterialTheme.typography.titleLarge)
            val picked = card.value
            // Any scan result other than Added falls through, leaving the sheet at the card stage.
            val added = result.value as? HappierClient.FriendScan.Added
            when {
                added != null -> {
                    AppText("${added.person.name} добавлен — заявка отправлена.")
                    Button(onClick = {
                        busy.value = true
                        scope.launch { addFriendOpenChat(client, added.person, onOpenChat, problem, busy) }
                    }, enabled = !busy.value) { AppText("Открыть чат") }
                }
                picked != null -> {
                    AppText(picked.name, style = MaterialTheme.typography.titleMedium)
                    picked.username?.let { AppText("@$it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // The old problem is cleared before each send, so a previous failure does not
                    // linger beside a new attempt.
                    Button(onClick = {
                        busy.value = true
                        problem.value = ""
                        scope.launch { addFriendByCard(client, picked, result, problem, busy) }
                    }, enabled = !busy.value) { AppText("Отправить заявку") }
                }
                else -> {
                    // The entry stage shows only while no card is set; `notCard` holds the reason
                    // the last check was refused.
                    OutlinedTextField(
                        value = payload.value, onValueChange = { payload.value = it },
                        label = { Text("Ссылка или карточка друга") }, modifier = Modifier.fillMaxWidth(),
                    )
                    notCard.value?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
                    // The text is trimmed before the check, and whitespace-only input keeps the
                    // button disabled.
                    Button(onClick = { addFriendConsider(card, notCard, payload.value.trim()) }, enabled = payload.value.isNotBlank()) {
                        AppText("Проверить")
                    }
                }
            }
            // An empty string means no problem, so nothing is drawn.
            problem.value.takeIf { it.isNotEmpty() }?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
            TextButton(onClick = onDismiss) { AppText("Закрыть") }
        }
    }
}
