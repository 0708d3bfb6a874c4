package com.zenmerex.app.ui.onboarding

/**
 * Everything that can happen when the user acts inside a phase's drawer,
 * grouped into one value.
 *
 * [toggle] is the one shared entry point for every item's toggle.
 */
class WizardActions(
    val toggle: (SetupWizard.Item, Boolean) -> Unit = { _, _ -> },
    val start: () -> Unit = {},
    val launch: (SetupWizard.Item) -> Unit = {},
    val signIn: (SetupWizard.Item) -> Unit = {},
    val repair: (SetupWizard.Item) -> Unit = {},
    val retry: (SetupWizard.Item) -> Unit = {},
    val skip: (SetupWizard.Item) -> Unit = {},
    val install: (SetupWizard.Item) -> Unit = {},
    val phone: (state: String, name: String?) -> Unit = { _, _ -> },
    // Whether a voice is already on record for this install — null when
    // not known, true/false once asked.
    val myVoices: Boolean? = null,
    val recordVoice: () -> Unit = {},
)
