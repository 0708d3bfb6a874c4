package com.zenmerex.desktop

import androidx.compose.runtime.Composable

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.onboarding.OnboardingHost

/** Desktop onboarding: once [client] exists, [setup] is shown for it; [content] is shown
 *  when onboarding is done. [existingContour] is passed through to OnboardingHost. */
@Composable
fun DesktopOnboarding(
    prefs: AppPrefs,
    client: HappierClient?,
    ready: Boolean,
    existingContour: Boolean = false,
    setup: @Composable (HappierClient) -> Unit,
    content: @Composable () -> Unit,
) {
    // The setup steps also require a client, so setup only ever receives a non-null one.
    OnboardingHost(
        prefs = prefs,
        signedIn = client != null,
        desktop = true,
        setupReady = ready && client != null,
        existingContour = existingContour,
        computerSetup = if (client != null) ({ setup(client) }) else null,
        content = content,
    )
}
