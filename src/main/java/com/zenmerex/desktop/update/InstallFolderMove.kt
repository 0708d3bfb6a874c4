package com.zenmerex.desktop.update

import androidx.compose.runtime.MutableState

/** Shows a stage the move reported. */
internal fun moveInstallStage(s: InstallMove.Stage, stage: MutableState<InstallMove.Stage?>) {
    // Overwrites any earlier stage, so only the latest one shows.
    stage.value = s
}
