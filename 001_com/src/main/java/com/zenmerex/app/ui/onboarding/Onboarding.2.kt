package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

import com.zenmerex.app.AppPrefs

/**
 * Shows [content] and, over it, the onboarding flow on a first run or a replay, or the
 * computer-setup page alone while that setup is still owed (see [Onboarding.setupDue]).
 */
@Composable
fun OnboardingHost(
    prefs: AppPrefs,
    signedIn: Boolean,
    desktop: Boolean,
    connect: OnboardingConnect? = null,
    /** Whether the live setup steps may be shown; defaults to [signedIn]. */
    setupReady: Boolean = signedIn,
    existingContour: Boolean = false,
    /** Computer-setup content; without it the flow never runs live. */
    computerSetup: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    /** Only desktop ever owes the computer setup. */
    val owesSetup = desktop
    // Evaluated once while this host stays composed, so the prefs writes below happen on its first
    // composition and later pref changes do not re-open the first-run flow.
    var first by remember {
        val show = Onboarding.firstRun(prefs.onboardingDone, signedIn)
        // A run that needs no onboarding is recorded as done; a shown desktop run owes setup.
        if (!show && !prefs.onboardingDone) {
            prefs.onboardingDone = true
        }
        if (show && owesSetup) {
            prefs.onboardingSetupPending = true
        }
        mutableStateOf(show)
    }
    var pending by remember {
        mutableStateOf(owesSetup && prefs.onboardingSetupPending)
    }
    /** Re-reads the stored pending flag whenever sign-in or setup readiness changes. */
    LaunchedEffect(signedIn, setupReady) {
        pending = owesSetup && prefs.onboardingSetupPending
    }
    val replay by Onboarding.replay.collectAsState()
    val done: () -> Unit = remember(prefs) {
        {
            prefs.onboardingDone = true
            first = false
            Onboarding.replay.value = false
        }
    }
    /** Per-visit only: set when the setup page is left before the setup completed. */
    var later by remember { mutableStateOf(false) }
    val setupDone: () -> Unit = remember(prefs) {
        {
            // The pending flag is cleared only once the computer setup reports completion.
            if (ComputerSetup.complete.value) {
                prefs.onboardingSetupPending = false
                pending = false
            } else {
                // The stored pending flag stays set, so the setup page is skipped only until this
                // host leaves composition and comes back.
                later = true
            }
            // Onboarding counts as done even when setup is unfinished, so only the setup page, not
            // the whole flow, can return.
            prefs.onboardingDone = true
            first = false
            Onboarding.replay.value = false
        }
    }
    val live = owesSetup && setupReady && computerSetup != null
    Box(Modifier.fillMaxSize()) {
        content()
        when {
            // The first-run or replay flow wins over the standalone setup page; both are never
            // shown at once.
            first || replay -> {
                // When the live setup steps are shown, finishing the flow goes through setupDone
                // so a completed setup also clears the stored pending flag.
                OnboardingFlow(
                    desktop = desktop,
                    done = if (live) setupDone else done,
                    welcome = desktop || signedIn,
                    uniting = live || (!desktop && !signedIn),
                    live = live,
                    onLater = if (signedIn) null else done,
                ) {
                    OnboardingHostPages(live, computerSetup, desktop, signedIn, existingContour, connect, done, this)
                }
            }
            Onboarding.setupDue(pending && !later, live, false) ->
                OnboardingFlow(
                    desktop = desktop,
                    done = setupDone,
                    page = Onboarding.Page.Setup,
                    uniting = true,
                    live = true,
                ) {
                    OnboardingHostSetupPage(computerSetup, this)
                }
        }
    }
}

/**
 * A static local, so changing the provided value recomposes everything under the provider.
 */
internal val LocalOnboardingMotion = staticCompositionLocalOf { true }
