/*
 * Lets a chat launch choose where its models come from: the agent's own models or a provider that
 * the launch machine's node offers. rememberNodeNeural fetches the node's catalog through
 * NodeNeuralApi, but only while that machine is reported active. ProviderPickerRow lists the
 * offered providers. Picking one that has no key yet opens ProviderKeySheet, which sends the key
 * to the machine. When the machine accepts it, the row bumps a revision to refetch the catalog and
 * then picks the provider. LaunchSourceControls feeds the picks to a ChatController and shows the
 * account picker only while no provider is set.
 */
package com.zenmerex.app.ui.neural

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.neural.NeuralCatalog
import com.zenmerex.app.core.neural.NeuralPlaces
import com.zenmerex.app.core.neural.NodeNeural
import com.zenmerex.app.core.neural.NodeNeural.NodeProvider
import com.zenmerex.app.core.neural.NodeNeuralApi
import com.zenmerex.app.core.neural.ProviderSelection
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.LaunchConfig
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.settings.AccountChoiceRow
import com.zenmerex.app.ui.settings.ApiKeyField
import com.zenmerex.app.ui.settings.ConnectButton
import kotlinx.coroutines.launch

/** A node's neural catalog, loaded only while its machine is active; reloaded when [round] changes. */
@Composable
fun rememberNodeNeural(client: HappierClient, machineId: String?, round: Int = 0): NodeNeural? {
  val machines by client.machines.collectAsState()
  val live = machineId != null && machines[machineId]?.active == true
  // Keyed by machineId and round, so switching machine or round resets the catalog to null at
  // once, before the effect fetches again. A change in live alone does not clear a loaded catalog.
  var node by remember(machineId, round) { mutableStateOf<NodeNeural?>(null) }
  // Including live restarts the fetch when the machine becomes active. For example, a machine that
  // was offline at first composition gets its catalog as soon as it comes online.
  LaunchedEffect(machineId, live, round) {
    if (machineId != null && live) node = NodeNeuralApi.catalog(client, machineId)
  }
  return node
}

/**
 * "Сервис моделей": the agent's own models or one of the providers the node offers.
 * Renders nothing where the machine is unknown or no provider is offered. A provider that
 * still needs a key opens the key sheet instead of being picked.
 */
@Composable
fun ProviderPickerRow(
  client: HappierClient,
  machineId: String?,
  agentId: String,
  place: (NeuralPlaces) -> Boolean,
  picked: ProviderSelection?,
  onPick: (ProviderSelection?) -> Unit,
) {
  // Incremented after a key is saved and passed as round, so the catalog reloads and the provider
  // can show as ready.
  var revision by remember { mutableStateOf(0) }
  val node = rememberNodeNeural(client, machineId, revision)
  val offered = node?.providersFor(agentId, place) ?: emptyList()
  // The catalog is still requested before this return, so the row appears by itself once the
  // machine offers a provider for this agent and place.
  if (machineId == null || offered.isEmpty()) return
  var keyFor by remember { mutableStateOf<NodeProvider?>(null) }
  // The null key stands for the agent's own models and is always the first option.
  val options = listOf(
    Option<String?>(
      null,
      "Свои модели ${NeuralCatalog.agentTitle(agentId)}",
    ),
  ) + offered.map {
    Option<String?>(
      it.key,
      it.name,
      subtitle = if (it.ready) null else "Нужен ключ",
    )
  }
  Group {
    PickerRow(
      "Сервис моделей",
      options,
      picked?.key?.takeIf { key -> offered.any { it.key == key } },
    ) { key ->
      val provider = offered.firstOrNull { it.key == key }
      when {
        // A null key, or a key that matches no offered provider, picks the agent's own models.
        provider == null -> onPick(null)
        provider.ready -> onPick(ProviderSelection(provider.key))
        else -> keyFor = provider
      }
    }
  }
  // The sheet stays open while keyFor is set. On save it closes, triggers the catalog reload and
  // picks the provider without waiting for the reload.
  keyFor?.let { provider ->
    ProviderKeySheet(client, machineId, provider,
      onDismiss = { keyFor = null },
      onSaved = {
        keyFor = null
        revision++
        onPick(ProviderSelection(provider.key))
      })
  }
}

@Composable
fun ProviderKeySheet(
  client: HappierClient,
  machineId: String,
  provider: NodeProvider,
  onDismiss: () -> Unit,
  onSaved: () -> Unit,
) {
  var key by remember { mutableStateOf("") }
  var error by remember { mutableStateOf<String?>(null) }
  var working by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  val uriHandler = LocalUriHandler.current
  AdaptiveSheet(onDismiss, key.isNotBlank() || working) {
    Column(
      modifier = Modifier
        .padding(horizontal = 16.dp).padding(bottom = 20.dp)
        .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      AppText(
        "Ключ ${provider.name}",
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.padding(horizontal = 4.dp),
      )
      ApiKeyField(
        label = "Ключ",
        value = key,
        error = error,
        placeholder = "Вставьте ключ",
        onChange = { key = it; error = null },
      )
      AppText(
        "Ключ хранится на компьютере, где работает чат. " +
          "Работа по ключу оплачивается в самом сервисе ${provider.name}.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 4.dp),
      )
      provider.keyUrl?.let { url ->
        Group {
          // Any failure to open the link is swallowed, so a missing handler does nothing.
          NavRow("Где взять ключ", onClick = { runCatching { uriHandler.openUri(url) } })
        }
      }
      ConnectButton(working, enabled = key.isNotBlank()) {
        working = true
        scope.launch {
          // A thrown exception is treated like a false reply, so both end in the same error
          // message.
          val saved = runCatching { NodeNeuralApi.setKey(client, machineId, provider.key, key) }
            .getOrDefault(false)
          // working is reset before onSaved runs, so the button is usable again if the sheet stays
          // open.
          working = false
          if (saved) onSaved() else error = "Компьютер не принял ключ — проверьте его и связь с компьютером"
        }
      }
    }
  }
}

/** Provider picker plus, when no provider is picked, the connected-account picker for a launch. */
@Composable
fun LaunchSourceControls(
  client: HappierClient,
  controller: ChatController,
  launch: LaunchConfig,
  accounts: ConnectedAccounts.State,
) {
  val machineId = launch.machineId
  val agent = launch.agent.id
  ProviderPickerRow(client, machineId, agent,
    place = { it.chat },
    picked = launch.provider,
    onPick = { controller.setLaunchProvider(it) })
  // With a provider picked, no connected account is asked for.
  if (launch.provider == null) {
    // With no account chosen for this launch, the agent's default connected account is shown. A
    // pick is stored by copying the launch with the new account id.
    AccountChoiceRow(client.accounts, agent, launch.account ?: accounts.defaultOf(agent), client, machineId) { id ->
      controller.setLaunch { it.copy(account = id) }
    }
  }
}
