package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

/** Clears the per-game model maps in the account settings; failures are ignored. */
internal suspend fun CoroutineScope.clearGameModels(client: HappierClient) {
  runCatching {
    client.updateAccountSettings { s ->
      val g = GameSettings.of(s)
      // Only models and efforts are reset; every other game setting keeps its current value.
      GameSettings.with(s, g.copy(models = emptyMap(), efforts = emptyMap()))
    }
  }
}
