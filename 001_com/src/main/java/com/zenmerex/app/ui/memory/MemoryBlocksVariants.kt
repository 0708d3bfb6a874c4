// Second copies of parts of MemoryBlocksViews.kt, kept out of the build. The built file holds one
// copy of each: the share sheet draws its body with ShareSheetLambda24 (the copy below calls a
// "plant" step, phases and colours that no other code has); the areas sheet and the area editor
// are the public AssistantAreasSheet and AreaEditor (the copies below load through names no other
// code has: loadBlock, emptyBlock, EditorNav, PartRow); blocks are saved, renamed and enabled
// through MemoryBlocks (the copies below call client members no other code has: write, getView,
// setView, enableMemoryBlock).
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import androidx.compose.runtime.LaunchedEffect
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.UnderBars
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import com.zenmerex.app.core.assistants.AssistantGroups
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.DisposableEffect
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.Group
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.sideways
import com.zenmerex.app.core.text.ruPlural
import androidx.compose.material3.CircularProgressIndicator
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.TextButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.Public
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.TextBlock
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Visibility
import com.zenmerex.app.ui.EditValueRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.PageBar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.navigationBarsPadding
import com.zenmerex.app.ui.EmptyState
import com.zenmerex.app.ui.SettingsPageColumn
import kotlin.Triple
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.Hint
import androidx.compose.foundation.layout.width
import java.util.Locale
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/* ShareSheet: the body of its sheet, as the other copy drew it. */
@Composable
private fun ShareSheetForestBody() {
    // The sheet's content is one scrolling column with 14dp between items, so the choices, the
    // notes and the send button all scroll together.
    AdaptiveSheet(onDismiss = dismiss) {
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // This is the sheet title. The line under it names what is being passed, from
            // card.summary.
            Text("Поделиться с ассистентом", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The summary is inserted as given, and the rest of the sentence is fixed.
            Text(
                "передаёшь: ${card.summary}. Уйдёт через компьютер — он и решит, куда.",
                fontSize = 12.sp, lineHeight = 16.sp, color = Forest.Mute,
            )
            // While blocks is null, only the waiting line shows. The block choice, the reader
            // list, the notes and the send button appear only once a list has arrived.
            if (blocks == null) {
                // This waiting text stays until blocks is set.
                Text("Компьютер получает список…", fontSize = 13.sp, color = Forest.Mute)
            } else {
                // Куда класть карту — выбираешь ты.
                if (blocks!!.size > 1) {
                    // The section chooser shows only for more than one block. With exactly one
                    // block there is nothing to choose, and chosen is left as it is.
                    Text("РАЗДЕЛ ПАМЯТИ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Forest.Mute)
                    // Picking a block sets chosen and also resets readers to null. That drops the
                    // user's reader edits and hides the owner-only warning, which needs readers to
                    // be non-null.
                    blocks!!.forEach { b ->
                        BlockChoice(b, b.id == chosen, this, onClick = { chosen = b.id; readers = null })
                    }
                }
                // The reader list shows even when there is a single block and no section chooser.
                Text("КТО ПОЛУЧИТ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Forest.Mute)
                // An assistant with no avatar key gets no row, because return@forEach skips it.
                assistants.forEach { a ->
                    val key = Assistants.avatarKey(a.session) ?: return@forEach
                    // The "already" flag comes from the block's own readers, not from readerSet,
                    // so it does not change when the user ticks or unticks someone.
                    val already = current?.readBy(key) == true // из блока, не от «Я»
                    // An assistant that does not read on the machine gets the " · через компьютер"
                    // suffix after its name. One that does gets its bare name.
                    ReaderChoice(
                        title = Share.assistantName(a).let { "$it${if (a.readsOnMachine) "" else " · через компьютер"}" },
                        note = when {
                            // The owner check comes first, so an owner who also already reads the
                            // block is labelled as owner.
                            key == spot.key -> "владелец участка"
                            // This note applies only to non-owners the block already lists as
                            // readers. Both this case and the owner are locked against toggling.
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
                    // This warning needs both the tag in needed and readers set by the user.
                    Text(
                        "Карта с тегом «ассистент» только у владельца — у другого читателя её просто нет.",
                        fontSize = 11.sp, lineHeight = 14.sp, color = Forest.Blue,
                    )
                }
                // Tags are joined with ", ", so ["ассистент", "здоровье"] reads "ассистент,
                // здоровье".
                if (needed.isNotEmpty()) {
                    // This note shows for any non-empty tag list, whether or not the owner-only
                    // warning above it also shows.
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
                // The send button sits at the right end of its row.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // The button is disabled while busy or when the block list is empty. busy is
                    // set before the coroutine starts, so a second tap during the call finds it
                    // disabled.
                    TextButton(enabled = !busy && blocks!!.isNotEmpty(), onClick = {
                        busy = true
                        scope.launch {
                            // The chosen block, the ticked reader set and the spot's machine id
                            // and key go in together. On success onShared runs only when current
                            // is non-null, and the sheet closes either way.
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
                                        // A forbidden result keeps the sheet open with readers
                                        // reset to the block's own, so the user can change the set
                                        // and send again.
                                        Connectome.Phase.FORBIDDEN -> {
                                            // ничего не ушло: пусть правит состав и жмёт ещё раз
                                            readers = null
                                            // The failure's own message is shown as is. The
                                            // generic branch instead builds the text through
                                            // ErrorText.of with "компьютер не ответил" as its
                                            // fallback.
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
            // The error line sits below everything else, so it also shows while the block list is
            // still loading.
            error?.let { Text(it, fontSize = 12.sp, color = Forest.Orange) }
        }
    }
}

// Draws the assistant areas sheet: switch rows for the own and sensitive areas and the add-area row.
@Composable
private fun AssistantAreasSheet(
  open: List<String>,
  onChanged: (List<String>) -> Unit,
  client: HappierClient?,
  encryptionKey: String?,
  onClose: () -> Unit,
) {
  // This starts as an empty block, so the own and sensitive lists stay empty until the load
  // replaces it.
  val b = remember { mutableStateOf(MemoryBlocks.emptyBlock()) }
  // busy starts true, so the spinner shows from the first frame until the load finishes or the
  // missing-connection branch clears it.
  val busy = remember { mutableStateOf(true) }
  // A null error means no message line is drawn.
  val error = remember { mutableStateOf<String?>(null) }
  // This holds the area whose editor is open. openNewAreaEditor fills it from the create row.
  val editing = remember { mutableStateOf<MemoryBlocks.OwnArea?>(null) }
  // The same scope runs the initial load and the work started by every switch handler below.
  val scope = rememberCoroutineScope()

  // Загрузка блока.
  DisposableEffect(client, encryptionKey) {
    // The effect is keyed on the client and the key, so a change to either runs this block again
    // and starts another load.
    val c = client
    val key = encryptionKey
    // Without a client or a key, no load starts. The sheet shows the connection error at once and
    // drops the spinner, so the groups render from the empty block.
    if (c == null || key == null) {
      error.value = "Нет соединения с Happier"
      busy.value = false
      return@DisposableEffect onDispose { }
    }
    // The load runs on the sheet's composition scope, so it is cancelled when the sheet leaves the
    // screen. Its callback always clears busy, on success and on failure.
    scope.launch {
      // A load reported as ok but carrying a null result is treated as a failure, and the block
      // stays as it was.
      loadBlock(c, key) { ok, result ->
        if (ok && result != null) b.value = result else error.value = "Не удалось загрузить области"
        busy.value = false
      }
    }
    // The effect holds nothing of its own to release.
    onDispose { }
  }

  // The column fills the sheet's height and scrolls when the three groups outgrow it.
  Column(modifier = Modifier.fillMaxHeight().verticalScroll(rememberScrollState())) {
    // The back action goes straight to onClose. No save step runs here.
    EditorNav(title = "Области ассистента", onBack = onClose)
    // This explanation shows above the error and the spinner in every state.
    Text(
      "Отметь, какие области ассистент вправе читать. Откроешь — сразу мелькнёт в списке, выключишь — не покажет.",
      style = AppType.caption,
      modifier = Modifier.padding(horizontal = Spacing.md),
    )
    // The error shows above the content whether or not the groups are drawn.
    val loadError = error.value
    // A load failure still leaves the groups drawn once busy clears, with the error line above
    // them.
    if (loadError != null) {
      // The error text uses the caption style in the theme's error colour.
      Text(loadError, style = AppType.caption, color = AppTheme.colors.error, modifier = Modifier.padding(horizontal = Spacing.md))
    }
    // While busy is true, the spinner replaces all three groups rather than drawing alongside
    // them.
    if (busy.value) {
      // The spinner spans the full width with large padding around it.
      ZenmeRexSpinner(modifier = Modifier.fillMaxWidth().padding(Spacing.lg))
    } else {
      // The two fixed areas are keyed "general" and "household". Their checked state comes from
      // open, not from the loaded block, so they show correctly even when the load failed.
      Group {
        // Виртуалы
        SwitchRow(
          "Личное",
          subtitle = "анкета и контакты",
          checked = open.contains("general"),
          enabled = !busy.value,
          onCheckedChange = { on ->
            switch(open, scope, busy, error, client, encryptionKey, b, onChanged, "general", on)
          },
        )
        // The divider sits only between the two fixed rows.
        RowDivider(true)
        // This row follows the same pattern as the first one but toggles "household".
        SwitchRow(
          "Ближний круг",
          subtitle = "семья и друзья",
          checked = open.contains("household"),
          enabled = !busy.value,
          onCheckedChange = { on ->
            switch(open, scope, busy, error, client, encryptionKey, b, onChanged, "household", on)
          },
        )
      }
      // Own areas come from the loaded block and stay empty until the load replaces it. Only the
      // first letter of a name is raised, so "работа" shows as "Работа".
      Group {
        // Свои области
        b.value.own.forEach { area ->
          val title = area.name.replaceFirstChar { it.uppercase() }
          // Own rows have no subtitle. They pass the whole area object to their handler rather
          // than just its id.
          SwitchRow(
            title,
            subtitle = null,
            checked = open.contains(area.id),
            enabled = !busy.value,
            onCheckedChange = { on ->
              ownAreaSwitchChanged(area, open, scope, busy, error, client, encryptionKey, b, onChanged, on)
            },
          )
          // Each own-area row is followed by a divider, which also separates the last row from the
          // create action.
          RowDivider(true)
        }
        // Новая своя область
        ActionRow("Создать область", Icons.Outlined.Add, enabled = !busy.value) {
          // Creating an area goes through the editing state, with the current block passed along.
          openNewAreaEditor(b, editing)
        }
      }
      // Sensitive rows are titled through MemoryBlocks.areaTitle from their ids. Dividers go only
      // between these rows, so a single sensitive area has none.
      Group {
        // Чувствительные области
        b.value.sensitive.forEachIndexed { index, id ->
          if (index > 0) RowDivider(true)
          // The subtitle mirrors the switch: "открыто" when the id is in open and "закрыто"
          // otherwise.
          SwitchRow(
            MemoryBlocks.areaTitle(id).replaceFirstChar { it.uppercase() },
            subtitle = if (open.contains(id)) "открыто" else "закрыто",
            checked = open.contains(id),
            enabled = !busy.value,
            onCheckedChange = { on ->
              switch(open, scope, busy, error, client, encryptionKey, b, onChanged, id, on)
            },
          )
        }
      }
    }
    // The large bottom spacer keeps the last group from ending flush with the bottom of the
    // scroll.
    Spacer(Modifier.height(Spacing.lg))
  }
}

/** Редактор одной области: название (до 40 символов) и её состав. */
@Composable
private fun AreaEditor(
    edit: AreaEdit,
    assistants: List<Assistants.Assistant>,
    onDone: (MemoryBlocks.Area?, MemoryBlocks.Block?) -> Unit,
) {
    // This is seeded once from edit. A later change to edit does not reset the draft.
    var name by remember { mutableStateOf(edit.name) }
    // The part list is seeded once from edit.parts, and removals change only this local copy.
    var parts by remember { mutableStateOf<List<MemoryBlocks.Part>>(edit.parts) }
    // busy gates both the sheet's dismissal and every remove button.
    var busy by remember { mutableStateOf(false) }
    // Имя ассистента, чья аватарка лежит в этой папке.
    val assistantName: (String) -> String? = { folder ->
        assistants.firstOrNull { Assistants.avatarKey(it.session)?.substringAfterLast('/') == folder }?.name
    }

    // Dismissing is ignored while busy. onDone(null, null) means nothing was saved, so the caller
    // only closes the editor.
    AdaptiveSheet(onDismiss = { if (!busy) onDone(null, null) }) {
        // The name field comes first, then one row per part in list order.
        Column {
            // Typing or pasting past 40 characters keeps only the first 40, so a 45-character
            // paste ends at character 40.
            OutlinedTextField(value = name, onValueChange = { name = it.take(40) })
            // Each part row gets the folder-to-assistant lookup, so it can label the part with an
            // assistant's name. The lookup yields null when no assistant's avatar key ends in that
            // folder.
            parts.forEach { p ->
                PartRow(p, assistantName) {
                    // List minus removes only the first part equal to p, so one equal duplicate
                    // stays.
                    RowActionButton("Убрать", !busy, onClick = { parts = parts - p })
                }
            }
        }
    }
}


/** Saves the block and reports the saved id back. */
private fun saveNewBlock(
    client: HappierClient,
    b: MemoryBlocks.Block,
    onDone: (String, String) -> Unit,
    id: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The save runs through run with the shared scope, busy and error states.
    run(scope, busy, error) {
        // The id kept from any earlier save of this editor is passed along with the block.
        val saved = client.saveMemoryBlock(b, id.value)
        // Kept so a later save of this editor passes the same id back to saveMemoryBlock.
        id.value = saved
        // The caller receives the saved id and the block's type.
        onDone(saved, b.type)
    }
}

/** Saves the area with its name and parts, then enables it. */
private fun saveAreaWithParts(
    client: HappierClient,
    b: MemoryBlocks.Block,
    enableFor: String,
    onDone: (String, String) -> Unit,
    name: MutableState<String>,
    id: MutableState<String?>,
    parts: MutableState<List<MemoryBlocks.Part>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The name and parts states are read inside the run block, so the values they hold when it
    // runs are used.
    run(scope, busy, error) {
        // This save also passes the current name and part list, unlike the block-only save above.
        val saved = client.saveMemoryBlock(b, id.value, name.value, parts.value)
        // The id is stored before enabling, so if enabling fails a retry passes the same id to
        // saveMemoryBlock instead of saving the area again without one.
        id.value = saved
        // Enabling uses the id returned by the save, so a new area is enabled only after it
        // exists; onDone is reached only if both calls succeed.
        client.enableMemoryBlock(saved, enableFor)
        // The name handed to onDone is read after both calls have returned.
        onDone(saved, name.value)
    }
}


/** Runs one sync round over every shared machine. */
private suspend fun syncMachines(client: HappierClient, machines: List<String>) {
  // Machines are handled one after another, and a failure on one stops the rest of the round.
  machines.forEach { id ->
    client.getView(id, "lens")
    // For each machine the view is read before it is written, and an empty machine list makes no
    // calls.
    client.setView(id, "lens", "content")
  }
}

/** Renames a shared block and bumps the refresh round. */
private suspend fun renameBlock(client: HappierClient, b: MemoryBlocks.Block, round: MutableIntState, title: String) {
  // The row to update is matched by the block's key under MemoryBlocks.FIELD. The new title is
  // written with the current time in milliseconds, and the block's viewPublic flag is passed
  // along.
  client.write(
    b.machine, b.lensCid, mapOf(MemoryBlocks.FIELD to b.key),
    mapOf("title" to title, "updatedAt" to System.currentTimeMillis()),
    b.viewPublic,
  )
  // Bumped only after the write returns, so a write that throws leaves the round unchanged.
  round.intValue++
}


/** Skip if a sync is already running — one round at a time. */
private fun startSync(busy: MutableState<Boolean>, client: HappierClient, all: List<String>, scope: CoroutineScope, round: MutableIntState, error: MutableState<String?>) {
  // When isBusy reports a sync in progress, this returns without starting another one.
  if (isBusy(busy)) return
  // The sync round runs through act, with the busy, round and error states handed over.
  act(scope, busy, round, error) { syncMachines(client, all) }
}

