/*
 * Draws one transcript line in a lazy list and picks one of three layouts for it. The user's own
 * lines become a right-aligned bubble at most 300dp wide. Lines with a non-null other value go to
 * OtherVoiceLine together with a suspend action that calls speakOther. Every remaining line is
 * shown as plain 20sp text.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkLine
import com.zenmerex.app.ui.AppText

@Composable
fun LazyItemScope.TalkLineItem(items: List<TalkLine>, talk: Talk, index: Int) {
    // The caller must pass an index inside items, because an index out of range throws here.
    val it = items[index]
    // Copying other into a local lets the null check below smart-cast it to non-null.
    val other = it.other
    // mine is tested first, so a line that is mine and also carries other still shows as a bubble.
    if (it.mine) {
        Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
            AppText(
                text = it.text,
                modifier = Modifier.widthIn(max = 300.dp).background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(18.dp)).padding(14.dp, 10.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    } else if (other != null) {
        // Keyed on talk and other, so recompositions reuse this lambda until either key changes.
        val speak: suspend () -> Unit = remember(talk, other) {
            suspend { speakOther(talk, other) }
        }
        OtherVoiceLine(it.text, speak)
    } else {
        AppText(text = it.text, fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.Normal)
    }
}
