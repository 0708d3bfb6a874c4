package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * Ask the machine to apply `yolo` permission mode for the session.
 */
internal suspend fun applyYoloMode(client: HappierClient, session: SessionInfo) {
    // The same call as applyPermissionOption, with the mode id fixed to yolo.
    client.setPermissionMode(session.id, "yolo")
}
