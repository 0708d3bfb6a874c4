package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope

// Body of the share sheet: the entity header, the target and reader groups, the notices,
// the hint and the action row.
@Composable
private fun ColumnScope.ShareSheetLambda24(
    card: Connectome.Card.Entity,
    assistants: List<HappierClient.AssistantInfo>,
    sensitive: List<String>,
    blocks: MutableState<List<MemoryBlocks.Block>?>,
    chosen: MutableState<String?>,
    readers: MutableState<List<String>>,
    on: Set<String>,
    busy: MutableState<Boolean>,
    needs: MutableState<List<String>?>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    block: MemoryBlocks.Block,
    client: HappierClient,
    spot: ConnectomeSpot,
    onShared: (EntityId, String) -> Unit,
): Unit {
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp)
            .heightIn(max = 720.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            EngramBadge(
                kind = card.kind,
                size = 40.dp
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                AppText(
                    text = "В общую память",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold
                )
                AppText(
                    text = "«${card.name}» — ${card.kind.one}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Weight with fill = false lets this scroll area shrink to its content yet give up height
        // under the 720 dp cap, so the action row below always stays on screen.
        Column(
            modifier = Modifier
                .weight(1f, false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Group(
                title = "Что пойдёт",
                foot = "Имя, синонимы, суть, свойства и связи. Что ассистент записал о нём, остаётся в его собственной памяти.",
                content = { ShareSheetLambda24_0_1_0(card, this) }
            )
            // A null list means the blocks are not loaded yet. The same null check keeps the share
            // button disabled until they arrive.
            when (val list = ShareSheetLambda1(blocks = blocks)) {
                null -> {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                    )
                }
                else -> {
                    Group(
                        title = "Куда",
                        content = { ShareSheetLambda24_0_1_1(list, chosen, readers, this) }
                    )
                    // The readers group is left out entirely when no assistants are connected, not
                    // shown empty.
                    if (assistants.isNotEmpty()) {
                        Group(
                            title = "Кто её читает",
                            content = { ShareSheetLambda24_0_1_2(assistants, on, busy, readers, this) }
                        )
                    }
                }
            }
            when {
                sensitive.isNotEmpty() -> {
                    Notice(
                        text = "Это про ${sensitive.joinToString(", ")}. В общую память такое попадает только вашим решением: её прочтут все подключённые ассистенты.",
                        warn = true
                    )
                }
                // The == true check treats null needs (not yet known) as no notice rather than
                // failing.
                ShareSheetLambda10(needs = needs)?.contains(element = "личное") == true -> {
                    Notice(
                        text = "У ассистента это «личное». В общей памяти это прочтут все подключённые к ней ассистенты."
                    )
                }
            }
            // The error line appears only while an error message is set.
            ShareSheetLambda16(error = error)?.let { msg ->
                AppText(
                    text = msg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Hint(
                text = "«Мой коннектом» наполняется сам: каждую ночь сюда сводится то, что знают двое и больше ваших ассистентов, — компьютеры, проекты, сервисы, команда, места. Ассистенты читают его как ваши слова, а не как свои воспоминания. Здоровье, деньги, отношения и личное попадают сюда только вашим решением. Лишнее — «Убрать из общего» в карточке на карте."
            )
        }
        // The leading weighted spacer pushes Cancel and the share button to the end of the row.
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(
                modifier = Modifier
                    .weight(1f)
            )
            TextButton(
                onClick = onDismiss,
                enabled = !ShareSheetLambda13(busy = busy),
                content = { AppText(text = "Отмена") }
            )
            when {
                // While busy, the share button is swapped for a spinner and Cancel is disabled, so
                // a second share or a dismiss cannot start mid-request.
                ShareSheetLambda13(busy = busy) -> {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .size(24.dp)
                    )
                }
                else -> {
                    // The click lambda is rebuilt only when one of the listed keys changes. The
                    // MutableState holders are not keys, so it keeps the ones it first received.
                    Button(
                        onClick = remember(scope, on, assistants, block, client, spot, card, onShared) { { ShareSheetLambda24_0_2_0_0(card, needs, scope, busy, error, on, assistants, block, client, spot, blocks, chosen, readers, onShared) } },
                        enabled = ShareSheetLambda1(blocks = blocks) != null,
                        content = { ShareSheetLambda24_0_2_1(sensitive, this) }
                    )
                }
            }
        }
    }
}
