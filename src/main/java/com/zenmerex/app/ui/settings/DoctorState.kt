/*
 * Models the four possible states of a machine doctor check: checking, done, unsupported or
 * failed.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.MachineDoctor

internal sealed interface DoctorState {
    data object Checking : DoctorState
    /**
     * A finished check carries its item list and a summary text.
     */
    data class Done(val items: List<MachineDoctor.Item>, val summary: String) : DoctorState
    data object Unsupported : DoctorState
    data class Failed(val message: String) : DoctorState
}
