/*
 * Sends a theme's edited name to Connectome using the given client and machine.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome

private suspend fun themeNameSave(
  client: com.zenmerex.app.core.sync.HappierClient,
  machineId: String,
  theme: com.zenmerex.app.core.memory.Connectome.Theme,
  nameState: androidx.compose.runtime.MutableState<String>
) {
  // Blank or whitespace-only input becomes null.
  Connectome.nameTheme(client, machineId, theme.id, nameState.value.trim().ifEmpty { null })
}
