package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AccountsStore(
  private val api: Api,
  private val state: StateFlow<ConnectedAccounts.State>,
  private val now: () -> Long = { System.currentTimeMillis() },
) {
  suspend fun setDefault(agentId: String, choice: ConnectedAccounts.Choice) {
    // With auto-switch on, a subscription profile is written into the auto group and the group is
    // resynced; otherwise auto-switch is turned off first and the plain default is written.
    val auto = state.value.autoSwitch(agentId)
    if (auto && choice is ConnectedAccounts.Choice.Profile && choice.service.subscription) {
      api.updateSettings { it.autoswitchDetachAndMake(agentId, choice.service.id) }
      syncAutoGroupAfterAccountChange(agentId)
    } else {
      if (auto) setAutoSwitch(agentId, false)
      api.updateSettings { it.serviceDefaultMake(agentId, choice.ref) }
    }
  }

  suspend fun setWatchOnly(a: ConnectedAccount, on: Boolean) {
    api.updateSettings { it.accountWatchOnlyWriteLocal(a.service.id, a.account.id, on) }
    // Resync the auto-switch group when auto-switch is on for this agent.
    if (state.value.autoSwitch(a.service.agentId)) {
      syncAutoGroupAfterAccountChange(a.service.agentId)
    }
  }

  // Adds an account from a pasted key after checking the key for the service.
  suspend fun addKey(
    service: AccountService, key: String, label: String?, watchOnly: Boolean, reconnect: ConnectedAccount? = null,
  ): ConnectedAccount {
    // A bad key throws here before anything is stored, with the problem text as the message.
    AccountLogin.keyProblem(service, key)?.let { throw IllegalArgumentException(it) }
    val t = now()
    return store(service, { id ->
      buildJsonObject {
        put("id", id)
        put("service", service.id)
        put("key", key)
        put("createdAt", t)
      }
    }, label, watchOnly, reconnect)
  }

  suspend fun rename(a: ConnectedAccount, label: String?) {
    api.updateSettings { it.accountLabelWriteLocal(a.service.id, a.account.id, label) }
  }

  // Polls the Codex device sign-in for up to 15 minutes, then stores the account from the opened bundle.
  suspend fun finishCodex(
    d: CodexDevice, label: () -> String, watchOnly: () -> Boolean, reconnect: ConnectedAccount? = null,
  ): ConnectedAccount {
    val until = now() + 900_000L
    var wait = d.intervalMs
    // The deadline is checked before each delay, so the last poll can land up to one wait after
    // the 15 minutes.
    while (now() < until) {
      delay(wait)
      val r = call { api.codexDevicePoll(d.transactionId) }
      // Any status other than "success", including a missing one, keeps polling until the
      // deadline.
      if (r.get("status").getStr() == "success") {
        val payload = r.get("bundle").getStr()?.let { d.keys.open(it) }
          ?: error("Не удалось прочитать ответ входа — нажмите «Перезапустить вход»")
        val t = now()
        return store(AccountService.codex, { id ->
          buildJsonObject {
            // The bundle's fields go in first, so the id and createdAt written after them replace
            // any keys with the same names.
            payload.forEach { (k, v) -> put(k, v) }
            put("id", id)
            put("createdAt", t)
          }
        }, label(), watchOnly(), reconnect)
      }
      // The server may ask for a longer or shorter pause; keep it between 1 and 30 seconds.
      wait = (r.get("retryAfterMs").getLong() ?: d.intervalMs).coerceIn(1000L, 30000L)
    }
    error("Код устарел — нажмите «Перезапустить вход»")
  }
}
