/*
 * Pairs the current doctor check state with a callback that reruns the check.
 */
package com.zenmerex.app.ui.settings

internal class DoctorHandle(
    val state: DoctorState,
    val recheck: () -> Unit,
)
