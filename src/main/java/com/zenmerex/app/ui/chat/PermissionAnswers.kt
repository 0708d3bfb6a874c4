/*
 * Bundles three PermissionRequest callbacks, each given a completion lambda; deny also takes an
 * optional String.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PermissionRequest

class PermissionAnswers(
    val allow: (PermissionRequest, () -> Unit) -> Unit,
    val allowInChat: (PermissionRequest, () -> Unit) -> Unit,
    val deny: (PermissionRequest, String?, () -> Unit) -> Unit,
)
