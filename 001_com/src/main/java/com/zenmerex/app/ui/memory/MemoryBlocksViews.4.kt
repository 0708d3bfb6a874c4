package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import kotlinx.coroutines.launch

// ── ШТОРКА ПОДАРКА ──────────────────────────────────────────────────────
// «Поделиться с ассистентом»: ты передаёшь карту. Шторка грузит блоки
// один раз на компьютер и потом только выбирает по id.

/** Шторка подарка: куда передать карточку и кому из ассистентов вселить. */
@Composable
fun ShareSheet(
    client: HappierClient,
    spot: ConnectomeSpot,
    card: Connectome.Card.Entity,
    onShared: (MemoryBlocks.Block, MemoryBlocks.Shared.Done) -> Unit,
    onDismiss: () -> Unit,
) {
    // null = ещё грузим: отдавать нечего не имея списка, но и показать «пусто»
    // до ответа — врать. Считаем «давал ли ответ», а не «непустой ли».
    var blocks by remember { mutableStateOf<List<MemoryBlocks.Block>?>(null) }
    var chosen by remember { mutableStateOf<String?>(null) }
    // null = читатели ещё не решены: берём из блока. Набор задал ты — не
    // трогаем.
    var readers by remember { mutableStateOf<Set<String>?>(null) }
    // null = реестр чувствительности не ответил; тогда берём теги карты.
    var needs by remember { mutableStateOf<List<String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val assistants = remember(spot.machineId) { assistantsOn(client, spot.machineId) }

    LaunchedEffect(spot.machineId) {
        runCatching { MemoryBlocks.list(client, spot.machineId) }
            .onSuccess {
                blocks = it
                // The default block is the one with the most readers. On a tie, maxByOrNull keeps
                // the first such block, and an empty list leaves chosen null.
                chosen = it.maxByOrNull { b -> b.readers.size }?.id
            }
            .onFailure {
                // An empty list ends the loading text. It also keeps the send button disabled, so
                // nothing can be planted without a loaded list.
                blocks = emptyList()
                error = (it as? Connectome.Failed)?.message
                    ?: ErrorText.of(it, "компьютер не ответил")
            }
        // Ошибка реестра — не отказ: needs остаётся null, и берутся теги карты.
        needs = runCatching { MemoryBlocks.needs(client, spot.machineId, spot.key, card.id) }.getOrNull()
    }
    // The tag "личное" never shows up in the closed-block note.
    val needed = (needs ?: card.sensitive).filter { it != "личное" }
    val current = blocks?.firstOrNull { it.id == chosen }
    // The reader set comes from three places, in order: the user's own edits, then the assistants
    // that already read the chosen block, then only the owner of the spot. The first tap copies
    // the derived set into readers, and later taps edit that copy.
    val readerSet = readers
        ?: current?.let { b -> assistants.mapNotNull { Assistants.avatarKey(it.session) }.filter(b::readBy).toSet() }
        ?: setOf(spot.key)
    // While busy, neither the scrim nor the back gesture closes the sheet. The success path calls
    // onDismiss directly and is not blocked.
    val dismiss = remember(onDismiss) { { if (!busy) onDismiss() } }

    AdaptiveSheet(onDismiss = dismiss) {
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Поделиться с ассистентом", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                "передаёшь: ${card.summary}. Уйдёт через компьютер — он и решит, куда.",
                fontSize = 12.sp, lineHeight = 16.sp, color = Forest.Mute,
            )
            if (blocks == null) {
                Text("Компьютер получает список…", fontSize = 13.sp, color = Forest.Mute)
            } else {
                // Куда класть карту — выбираешь ты.
                if (blocks!!.size > 1) {
                    Text("РАЗДЕЛ ПАМЯТИ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Forest.Mute)
                    blocks!!.forEach { b ->
                        BlockChoice(b, b.id == chosen, this, onClick = { chosen = b.id; readers = null })
                    }
                }
                Text("КТО ПОЛУЧИТ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Forest.Mute)
                assistants.forEach { a ->
                    val key = Assistants.avatarKey(a.session) ?: return@forEach
                    // The "already" flag comes from the block's own readers, not from readerSet,
                    // so it does not change when the user ticks or unticks someone.
                    val already = current?.readBy(key) == true // из блока, не от «Я»
                    ReaderChoice(
                        title = Share.assistantName(a).let { "$it${if (a.readsOnMachine) "" else " · через компьютер"}" },
                        note = when {
                            key == spot.key -> "владелец участка"
                            already -> "уже читает раздел"
                            else -> null
                        },
                        on = key in readerSet,
                        locked = key == spot.key || already,
                        onClick = {
                            readers = if (key in readerSet) readerSet - key else readerSet + key
                        },
                    )
                }
                // The owner-only warning appears only after the user has edited the readers. A set
                // derived from the block does not trigger it.
                if ("ассистент" in needed && readers != null) {
                    Text(
                        "Карта с тегом «ассистент» только у владельца — у другого читателя её просто нет.",
                        fontSize = 11.sp, lineHeight = 14.sp, color = Forest.Blue,
                    )
                }
                if (needed.isNotEmpty()) {
                    Text(
                        "Уйдёт в закрытый блок: ${needed.joinToString(", ")}. В сжатой " +
                            "соломке такой памяти нет — доедет целиком.",
                        fontSize = 11.sp, lineHeight = 14.sp, color = Forest.Mute,
                    )
                } else if (needs == null) {
                    // Не отказала — проверить не вышло. Честнее так, чем
                    // считать, что чувствительного нет.
                    Text(
                        "Чувствительность карты сейчас не проверить — решать тебе.",
                        fontSize = 11.sp, lineHeight = 14.sp, color = Forest.Mute,
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(enabled = !busy && blocks!!.isNotEmpty(), onClick = {
                        busy = true
                        scope.launch {
                            MemoryBlocks.plant(client, card, blocks!!, chosen, readerSet, spot.machineId, spot.key)
                                .onSuccess { sheetResult -> current?.let { onShared(it, sheetResult) }; onDismiss() }
                                .onFailure { t ->
                                    val failure = t as? Connectome.Failed
                                    // A failure without a phase, or with some other phase, falls
                                    // to the generic message. Only GRANTED closes the sheet.
                                    when (failure?.phase) {
                                        // Раскрытие ушло, запись упала — закрываем
                                        // с оговоркой, а не «ошибкой».
                                        Connectome.Phase.GRANTED -> onDismiss()
                                            .also { InAppNotifier.warn(t.message) }
                                        Connectome.Phase.FORBIDDEN -> {
                                            // ничего не ушло: пусть правит состав и жмёт ещё раз
                                            readers = null
                                            error = t.message
                                        }
                                        else -> error = ErrorText.of(t, "компьютер не ответил")
                                    }
                                }
                            // busy is cleared after every outcome, including the ones that already
                            // closed the sheet.
                            busy = false
                        }
                    }) { Text(if (busy) "Передаём…" else "Передать") }
                }
            }
            error?.let { Text(it, fontSize = 12.sp, color = Forest.Orange) }
        }
    }
}
