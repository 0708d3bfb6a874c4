package com.zenmerex.app.ui.apps

import com.zenmerex.app.core.connectors.MachineConnectors

/** Step + per-target plans, and the choices the user made. */
class InstallPreview(
    val step: Int,
    val plans: Map<String, MachineConnectors.InstallPlan>,
    val chosen: Map<String, Set<String>>,
    /** Per-target outcome after apply. */
    val outcomes: Map<String, MachineConnectors.InstallOutcome> = emptyMap(),
)
