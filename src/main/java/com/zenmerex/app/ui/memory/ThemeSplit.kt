/*
 * Requests a "split" edit from Connectome for one theme, sent by its id alone.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome

private suspend fun themeSplit(
  client: com.zenmerex.app.core.sync.HappierClient,
  machineId: String,
  theme: com.zenmerex.app.core.memory.Connectome.Theme
) {
  Connectome.editTheme(client, machineId, "split", theme.id)
}
