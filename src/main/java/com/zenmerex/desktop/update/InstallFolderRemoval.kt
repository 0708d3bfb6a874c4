package com.zenmerex.desktop.update

import androidx.compose.runtime.MutableState
import com.zenmerex.desktop.DesktopContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Removes the app from this folder, with or without its data; each stage
 * the removal reports is posted back to [stage] through [scope].
 */
internal fun removeInstallFolder(
    desktop: DesktopContainer,
    withData: MutableState<Boolean>,
    scope: CoroutineScope,
    stage: MutableState<InstallMove.Stage?>,
) = desktop.removeHere(withData.value) { s -> scope.launch { stage.value = s } }
