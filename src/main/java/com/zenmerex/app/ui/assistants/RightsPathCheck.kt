package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Check a custom folder path for the rights assistant ([checkRightsFolder]),
 * store the result and clear the checking flag.
 */
internal suspend fun rightsPathCheck(
    client: HappierClient,
    session: SessionInfo,
    path: String,
    places: List<RightsPlace>,
    supported: Boolean,
    result: MutableState<RightsFolderResult?>,
    checking: MutableState<Boolean>,
) {
    // The result is stored before the flag is cleared, so the screen never sees the check finished
    // while the old result is still shown.
    result.value = checkRightsFolder(client, session, path, places, supported)
    checking.value = false
}
