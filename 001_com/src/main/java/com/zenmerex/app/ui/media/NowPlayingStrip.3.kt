package com.zenmerex.app.ui.media

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.player.MusicOrder
import com.zenmerex.app.core.player.MusicQueueState
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.ui.DropdownMenu
import com.zenmerex.app.ui.DropdownMenuItem

/**
 * Меню порядка плейлиста: всегда раскрыто, закрывается через [onDismiss].
 */
@Composable
private fun OrderMenu(playlist: MusicQueueState, onDismiss: () -> Unit) {
    // The menu stays open while shown.
    DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
        OrderItems(playlist, onDismiss)
    }
}

/**
 * Пункты меню: по одному на каждый [MusicOrder] (выбор уходит в [NowPlaying.setMusicOrder])
 * и последний — переключатель перемешивания.
 */
@Composable
private fun OrderItems(playlist: MusicQueueState, onDismiss: () -> Unit) {
    // Items follow the declaration order of MusicOrder.entries; the chosen one is marked with a
    // dot.
    for (o in MusicOrder.entries) {
        DropdownMenuItem(
            text = {
                Text(
                    when (o) {
                        // This when is used as a value and has no else, so a new MusicOrder entry
                        // stops compilation until it gets a label here.
                        MusicOrder.ALBUM -> "По альбому"
                        MusicOrder.NAME -> "По имени"
                        MusicOrder.TIME -> "По времени"
                    }
                )
            },
            onClick = { NowPlaying.setMusicOrder(o); onDismiss() },
            trailingIcon = {
                if (playlist.order == o) Text("·", color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold)
            },
        )
    }
    // Shuffle is set separately from order; it flips the shuffle value this composition read.
    DropdownMenuItem(
        text = { Text("Shuffle") },
        onClick = { NowPlaying.setMusicShuffle(!playlist.shuffle); onDismiss() },
        trailingIcon = {
            if (playlist.shuffle) Text("·", color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold)
        },
    )
}
