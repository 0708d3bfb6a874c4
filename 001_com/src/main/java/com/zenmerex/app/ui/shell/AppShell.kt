package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.LocalWindowClass
import com.zenmerex.app.ui.WindowClass
import com.zenmerex.app.ui.windowClass

private const val PEOPLE_STATE = "people"
private const val MEMORY_STATE = "memory"
private val PanelUsual = 300.dp

private val PanelNarrowest = 220.dp

private val MenuWidth = 356.dp

private const val OPEN_PEOPLE = "__openPeopleChat"
private const val OPEN_ASSISTANT = "__openAssistantChat"
private const val SETTINGS_SECTION = "__settingsSection"

@Composable
fun AppShell(
    prefs: AppPrefs,
    client: HappierClient,
    registry: ChatRegistry,
    inbox: ShellInbox,
    onLogout: () -> Unit,
    servers: Servers? = null,
    onLeave: (() -> Unit)? = null,
    systemBack: Boolean = false,
) {
    // Starts at IntSize.Zero, which the code reads as "not measured yet". A shell really laid out
    // at zero size is treated the same way.
    var laidOut by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current

    // The class is measured against this composable's own bounds. The provided
    // class wins where one is set; everything below reads it without knowing
    // which it is.
    val provided = LocalWindowClass.current
    val container = LocalWindowInfo.current.containerSize
    // Read once, so the class and the readiness check below use the same size.
    val laidOutSize = laidOut

    val laidOutClass = when {
        // Pixels are turned into dp because WindowClass.of takes dp. For example, 1080 px at
        // density 2.75 gives about 393 dp.
        laidOutSize != IntSize.Zero -> with(density) {
            WindowClass.of(laidOutSize.width.toDp(), laidOutSize.height.toDp())
        }
        // Nothing laid out yet: measure from the window directly.
        else -> windowClass()
    }

    // Until some size is known (a provided class, a laid-out size or the
    // container size), nothing is drawn inside the shell.
    val ready = provided != null
        || laidOutSize != IntSize.Zero
        || container != IntSize.Zero
    // Hand the measured class down so everything inside this shell splits against
    // its own bounds, not the window.
    val resolved = provided ?: laidOutClass

    val shellContent = @Composable {

        }
    // The first measured size lands here and recomposes the shell, switching the class from the
    // window's bounds to the shell's own bounds.
    Box(Modifier.fillMaxSize().onSizeChanged { laidOut = it }) {
        if (ready) {
            CompositionLocalProvider(LocalWindowClass provides resolved) { shellContent() }
        }
    }
}
