package com.zenmerex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.shell.LocalOpenChatWindow
import com.zenmerex.app.ui.shell.LocalTearOffTab

/** The desktop body: the onboarding flow with the contour setup or sign-in screens while no client
 *  is usable, or the desktop chat screen once there is a live client, plus the shortcuts dialog. */
@Composable
private fun DesktopBody(
    container: DesktopContainer,
    c: HappierClient?,
    help: Boolean,
    onHelpDismiss: () -> Unit,
    openChatWindow: (String) -> Unit,
    tearOffTab: (String) -> Unit,
    registry: ChatRegistry,
) {
    val addingServer by container.addingServer.collectAsState()
    val settingUp by container.contourSetupOpen.collectAsState()
    // The server URL the sign-in screen targets, or null when none is picked.
    var signInAt by remember { mutableStateOf<String?>(null) }
    val existingContour = container.contour.publicUrl() != null
    // The contour setup screen shows while signed out with no sign-in target, while setup is open,
    // or while adding a server with neither a sign-in target nor a saved contour.
    val contourShown = (c == null && signInAt == null) ||
        settingUp ||
        (addingServer && signInAt == null && container.contour.publicUrl() == null)
    // The third argument is false while the setup screen shows or a server is being added.
    DesktopOnboarding(
        container.prefs,
        c,
        !contourShown && !addingServer,
        existingContour,
        { client -> DesktopOnboardingDone(container, client) },
    ) {
        // Branch order matters: a live client still gets the setup screen while contourShown
        // holds, and signed-out always beats addingServer. The remembered callbacks read signInAt
        // through its state delegate when they run, so they see the current target without being
        // re-remembered.
        when {
            contourShown -> ContourSetupScreen(
                setupAction = remember(container) { { setup -> container.setUpContour(setup) } },
                onHardReset = remember(container) {
                    {
                        // Closes setup and ends any add. While signed out with no target,
                        // contourShown stays true regardless.
                        container.contourSetupOpen.value = false
                        container.cancelAddServer()
                    }
                },
                onUseDefaultUrl = remember { { signInAt = "https://agent.example" } },
                onUrlChanged = remember(container) {
                    { url: String ->
                        container.contourSetupOpen.value = false
                        // Closing setup as well as setting the target lets contourShown turn
                        // false, so the next composition moves on to the sign-in screen. Setting
                        // the target alone would leave settingUp true.
                        signInAt = url
                    }
                },
                onCancelAdd = if (c != null && !settingUp) remember(container) { { container.cancelAddServer() } } else null,
                existingContour = existingContour,
                serverChoice = ServerChoice.of(container.prefs.chatsHome, existingContour),
            )
            // Signed out with a sign-in target: sign in at that server.
            c == null -> DesktopLoginScreen(
                onCredentialsSignIn = remember(container) {
                    { credentials: Credentials -> container.signIn(signInAt, credentials) }
                },
                serverUrl = signInAt,
                isExistingServer = signInAt == container.contour.publicUrl(),
                onEditUrl = remember { { signInAt = null } },
                onCreateAccount = remember(container) {
                    { credentials: Credentials -> container.createAccount(signInAt, credentials) }
                },
            )
            // Adding a server: the same fields, with a way to cancel back to the current server.
            addingServer -> DesktopLoginScreen(
                serverUrl = signInAt,
                onCredentialsSignIn = remember(container) {
                    { credentials: Credentials -> container.addServer(signInAt, credentials) }
                },
                onCancelAdd = remember(container) {
                    {
                        // Clears the target as well, so a later add or sign-out does not reopen
                        // sign-in at this URL.
                        container.cancelAddServer()
                        signInAt = null
                    }
                },
                onCreateAccount = remember(container) {
                    { credentials: Credentials -> container.addServerAccount(signInAt, credentials) }
                },
            )
            // Signed in: the desktop chat screen, keyed on the client so it is rebuilt on
            // sign-out/sign-in, with the chat window controls provided to the subtree.
            else ->
                key(c) {
                    // The chat subtree reads the window and tear-off callbacks from these locals
                    // rather than from parameters.
                    CompositionLocalProvider(
                        LocalOpenChatWindow provides openChatWindow,
                        LocalTearOffTab provides tearOffTab,
                    ) {
                        DesktopChats(container, c, registry)
                    }
                }
        }
    }

    // Keyboard shortcuts reference, over the current screen.
    if (help) ShortcutsDialog(onDismiss = onHelpDismiss)
}
