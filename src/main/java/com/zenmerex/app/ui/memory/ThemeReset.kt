/*
 * Requests a "reset" theme edit from Connectome, passing the given string unchanged.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome

private suspend fun themeReset(
  client: com.zenmerex.app.core.sync.HappierClient,
  machineId: String,
  reset: String
) {
  Connectome.editTheme(client, machineId, "reset", reset)
}
