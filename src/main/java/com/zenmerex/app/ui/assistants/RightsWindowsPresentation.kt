package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable

/** Data for the rights windows view. */
class RightsWindowsPresentation(
    val place: RightsPlace,
    val online: Boolean,
    val folderControls: Boolean,
    val focused: RightsIssue?,
    val moduleProblems: Int,
    val places: List<RightsPlace>,
    val browser: (@Composable () -> Unit)?,
)
