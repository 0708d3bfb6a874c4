package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.games.tables.SeatFaceDisc
import com.zenmerex.app.ui.games.tables.textOf

@Composable
fun ScoreRow(s: ScoreLine) {
    // Descendants are merged, so a screen reader announces the disc, name and words of one score
    // line as a single item.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 58.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SeatFaceDisc(s.name, s.pack, s.human, 40.dp, person = s.person)
        // The weight makes this column take the width left after the 40.dp disc and 14.dp gap, so
        // long text ellipsizes instead of widening the row.
        Column(Modifier.weight(1f)) {
            AppText(
                s.name,
                fontSize = 16.5.sp,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            AppText(
                s.words,
                Modifier.padding(top = 2.dp),
                textOf(0.5f),
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun TipLine(text: String?, note: Boolean = false) {
    // A null text draws nothing and leaves no bottom padding behind.
    if (text == null) return
    AppText(
        text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = if (note) G.warn else colorOf(Ink600),
        style = if (note) AppTextStyle.CaptionDense else AppTextStyle.BodyDense,
    )
}
