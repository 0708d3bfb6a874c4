/*
 * Holds an OwnPick, a TeamPeer list and a wait flag together.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.assistants.TeamPeer

internal data class GroupCreationEditor(
    val own: OwnPick,
    val peers: List<TeamPeer>,
    val willWait: Boolean,
)
