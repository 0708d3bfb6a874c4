/*
 * Keeps the sprite packs of every assistant's chosen face leased in the shared sprite cache. The
 * packs are worked out from the session list and account settings, one per pack id. A single
 * effect acquires a lease on each pack and suspends. The effect is cancelled when the set of packs
 * or the cache changes, or when this function leaves composition. The leases are then closed in
 * finally, and the effect starts again with the new set.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.awaitCancellation

/**
 * Keeps the faces of your assistants ready while the shell is shown: the sprite packs of every
 * assistant's chosen face are held in the shared sprite cache, so lists, chats and the presence
 * show them at once; a face no assistant uses any more is let go.
 */
@Composable
fun AssistantFacesSync(client: HappierClient) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val cache = LocalAvatarSprites.current
    val read = rememberAvatarAssets()
    val packs = remember(sessions, settings) {
        // distinctBy id means one lease per pack, even when several assistants share it.
        Assistants.list(sessions.values, settings).mapNotNull { AssistantAvatars.pack(it.avatar) }.distinctBy { it.id }
    }
    LaunchedEffect(packs, cache) {
        val leases = packs.map { cache.acquire(it, read) }
        try {
            awaitCancellation()
        } finally {
            // Because the leases are closed in finally, they are released on cancellation, which
            // is the only way this effect ends.
            leases.forEach { it.close() }
        }
    }
}
