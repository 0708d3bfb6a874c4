/*
 * Two composables show a machine's speech-recognition models. RecognitionModelRow keeps its own
 * busy and error state and sends each pick, parameter edit, reset or removal to the machine
 * through MachineStt, then hands the returned status to onStatus. RecognitionModelSettings leaves
 * that state and those calls to its caller and only renders the settings.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineStt
import com.zenmerex.app.ui.chat.ModelRow
import com.zenmerex.app.ui.chat.ModelSettings
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.Notice
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The recognition-model row, hidden while the machine reports no models. Each change is sent to the
 * machine and its reply is passed on through [onStatus].
 */
@Composable
fun RecognitionModelRow(
  client: HappierClient,
  machineId: String,
  status: MachineStt.Status,
  onStatus: (MachineStt.Status) -> Unit,
) {
  // The check comes before any state is remembered, so an empty model list draws nothing at all.
  if (status.models.isEmpty()) return
  val scope = rememberCoroutineScope()
  var busy by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  // Every action goes through this wrapper. It sets busy and clears the old error before
  // launching, so the row is disabled at once. A thrown call becomes error text with a fallback
  // message, and a successful status is passed to onStatus.
  val change: (suspend () -> MachineStt.Status) -> Unit = { call ->
    busy = true
    error = null
    scope.launch {
      runCatching { call() }.onSuccess(onStatus).onFailure {
        error = ErrorText.of(it, "Не удалось изменить модель распознавания")
      }
      // This runs after success and failure alike, because runCatching has already caught any
      // throw.
      busy = false
    }
  }
  // With enabled tied to busy, no second change can start while one is still waiting for the
  // machine.
  ModelRow(
    title = "Модель распознавания",
    icon = Icons.Outlined.Tune,
    hue = Hue.Violet,
    models = status.models,
    selected = status.selectedModel,
    speaking = status.recognisingModel,
    enabled = !busy,
    onPick = { change { MachineStt.setModel(client, machineId, it) } },
    onValues = { id, values -> change { MachineStt.setModelParams(client, machineId, id, values) } },
    onReset = { id -> change { MachineStt.setModelParams(client, machineId, id, null, reset = true) } },
    onRemove = { id -> change { MachineStt.removeModel(client, machineId, id) } },
    doing = "распознаёт",
    error = error,
  )
}

/**
 * The recognition-model settings driven by the caller's state; disabled while [busy], with [error]
 * shown as a notice below.
 */
@Composable
fun RecognitionModelSettings(
  status: MachineStt.Status,
  busy: Boolean,
  error: String?,
  onPick: (String) -> Unit,
  onValues: (String, JsonObject) -> Unit,
  onReset: (String) -> Unit,
  onRemove: (String) -> Unit,
) {
  ModelSettings(
    title = "Модель распознавания",
    models = status.models,
    selected = status.selectedModel,
    speaking = status.recognisingModel,
    enabled = !busy,
    onPick = onPick,
    onValues = onValues,
    onReset = onReset,
    onRemove = onRemove,
    doing = "распознаёт",
  )
  // The notice appears only while the caller supplies an error message.
  if (error != null) {
    Notice(error, error = true)
  }
}
