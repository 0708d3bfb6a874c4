package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalClipboardManager
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.windowClass
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Defaults to null, so readers must handle the case where no provider is present. Being static,
 * replacing the provided flow recomposes the whole subtree below the provider.
 */
val LocalAssistantProfileRequest: ProvidableCompositionLocal<MutableStateFlow<String>?> =
    staticCompositionLocalOf { null }

@Composable
fun AssistantProfile(
  name: String,
  pack: String?,
  about: List<String>?,
  role: String? = null,
  prompt: String? = null,
  info: List<Pair<String, String>>? = emptyList(),
  id: String? = null,
  notify: NotifyPolicy.Chat? = null,
  archived: Boolean = false,
  canArchive: Boolean = true,
  canStop: Boolean = false,
  showPrompt: Boolean = false,
  onSettings: (() -> Unit)? = {},
  onModel: (() -> Unit)? = {},
  onNotify: (() -> Unit)? = {},
  onFolder: (() -> Unit)? = {},
  onRefresh: (() -> Unit)? = {},
  onStop: (() -> Unit)? = {},
  onExport: (() -> Unit)? = {},
  onArchive: (() -> Unit)? = {},
  onEditAbout: (() -> Unit)? = null,
  onMemory: (() -> Unit)? = null,
  extra: List<ProfileAction>? = emptyList(),
  panel: Boolean = false,
  onDismiss: () -> Unit,
) {
  val clipboard = LocalClipboardManager.current
  // Panel shows the content inline; otherwise it is framed as a dialog or a sheet.
  val frame: @Composable (@Composable () -> Unit) -> Unit =
      if (panel) {
        { body -> body() }
      } else {
        // Dialog and sheet frames both receive onDismiss; panel mode adds no frame of its own.
        if (
            windowClass()
              .sheetsAsDialogs
        ) {
            { body -> ProfileDialogFrame(onDismiss, body) }
          } else {
            { body -> ProfileSheetFrame(onDismiss, body) }
          }
      }
  frame {
      // Arguments are positional, so their order must match AssistantProfileContent's parameters.
      // Many are same-typed lambdas, so a swap still compiles but wires the wrong action.
      AssistantProfileContent(onDismiss, name, pack, role, id, onSettings, onModel, notify,
          onNotify, onFolder, onMemory, showPrompt, extra, about, clipboard, onEditAbout, prompt,
          onRefresh, onExport, archived, canArchive, onArchive, canStop, onStop, info)
    }
}
