package com.zenmerex.app.ui.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.people.Waveform

// Seek callback of the voice message row: jumps to the fraction, or starts the item there.
private fun voiceSeekHandler(now: NowState, item: PlayItem, queue: () -> List<PlayItem>, duration: Long): (Float) -> Unit =
    { f -> seekOrStart(now, item, queue, f, duration) }

// Slider content of the voice message row: the waveform, filled only while this item is loaded.
private fun voiceWaveContent(item: PlayItem, now: NowState?, ink: Color): @Composable (Float, Boolean) -> Unit =
    { shown, _ ->
        Waveform(
            item.wave,
            if (now != null) shown else 0f,
            ink,
            Modifier.height(26.dp).fillMaxWidth(),
        )
    }

// Seek callback of the music row: jumps to the fraction, or starts the item there.
private fun musicSeekHandler(now: NowState, item: PlayItem, queue: () -> List<PlayItem>, duration: Long): (Float) -> Unit =
    { f -> seekOrStart(now, item, queue, f, duration) }

// Slider content of the music row: a centered seek line.
private fun musicSeekLineContent(ink: Color): @Composable (Float, Boolean) -> Unit =
    { shown, _ ->
        Box(
            modifier = Modifier.fillMaxWidth().height(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike the voice waveform, this passes the slider's shown fraction through
            // unchanged, whether or not the item is loaded, since no NowState reaches this
            // content. The surrounding Box sets the 20.dp height and centers the line, so SeekLine
            // gets a plain Modifier.
            SeekLine(shown, ink, Modifier, true)
        }
    }
