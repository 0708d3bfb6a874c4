package com.zenmerex.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Whether a local copy of the item exists. The check runs on the IO dispatcher
 * and is redone when the item's cache key or the loading flag of [now] changes;
 * until it finishes the answer is `true`.
 */
@Composable
private fun rememberHasCopy(item: PlayItem, now: NowState?): Boolean {
    val loading = now?.loading
    // Until the check returns, a copy is assumed to exist. Keying on the loading flag reruns the
    // check each time that flag changes, not only when the item does; a null [now] counts as its
    // own key value.
    val here by produceState(initialValue = true, item.cacheKey, loading) {
        // A key change cancels this coroutine, so a result from an older key is never written.
        value = withContext(Dispatchers.IO) { hasLocalCopy(item) }
    }
    return here
}

/**
 * Small round download mark: a surface-coloured ring around a filled disc with a
 * down arrow. When [mine], the disc takes [ink] and the arrow the surface colour;
 * otherwise they take the theme's primary and onPrimary colours.
 */
@Composable
private fun DownloadBadge(mine: Boolean, ink: Color, modifier: Modifier) {
    val fill = if (mine) ink else MaterialTheme.colorScheme.primary
    // Order matters: ring 18dp, 2dp padding leaves a 14dp disc inside, clipped again so the fill
    // stays round.
    Box(
        modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .padding(2.dp)
            .clip(CircleShape)
            .background(fill),
        contentAlignment = Alignment.Center
    ) {
        // With a null content description, accessibility services skip the icon.
        Icon(
            Icons.Rounded.ArrowDownward,
            null,
            modifier = Modifier.size(11.dp),
            tint = if (mine) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.onPrimary
        )
    }
}
