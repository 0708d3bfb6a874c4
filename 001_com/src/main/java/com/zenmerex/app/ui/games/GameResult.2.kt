package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.achievements.BadgeArt
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.PillButton

// One unlocked-set row: two sample pieces, the set title and a wear button.
@Composable
private fun UnlockedLine(u: Unlocked, night: Boolean, ink: Color, modifier: Modifier = Modifier) {
    val gold = BadgeArt.WARM
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(gold.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Two pieces overlap: the second is offset 22dp, so 22 + 34 = 56dp, which still fits
        // inside the 58dp box.
        Box(Modifier.width(58.dp)) {
            // Draughts sets preview their own pieces; the other sets show chess pieces.
            if (u.draughts) {
                GamePiece('M', true, 34.dp, set = u.set)
                GamePiece('D', false, 34.dp, Modifier.offset(22.dp), set = u.set)
            } else {
                GamePiece('K', true, 34.dp, set = u.set)
                GamePiece('N', false, 32.dp, Modifier.offset(22.dp), set = u.set)
            }
        }
        // weight(1f) gives the texts only the width left after the pieces and button. Each text
        // then steps its size down, by 0.25sp, instead of wrapping onto a second line.
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            AppText(
                "Открыт особый набор",
                maxLines = 1,
                color = BadgeArt.rareInk(night),
                autoSize = TextAutoSize.StepBased(10.sp, 12.5.sp, 0.25.sp),
                fontWeight = FontWeight.SemiBold,
            )
            AppText(
                u.title,
                maxLines = 1,
                color = ink,
                autoSize = TextAutoSize.StepBased(12.sp, 16.sp, 0.25.sp),
                fontWeight = FontWeight.Bold,
            )
        }
        // Once the set is worn, the button is disabled and shows the worn label, so onWear cannot
        // fire again. Its colours then switch to the faded gold and dimmed ink.
        PillButton(
            if (u.worn) "Надето" else "Надеть",
            onClick = u.onWear,
            enabled = !u.worn,
            size = ButtonSize.Small,
            colors = ButtonDefaults.buttonColors(gold, Color(0xFF2A1E00), gold.copy(alpha = 0.35f), ink.copy(alpha = 0.6f)),
        )
    }
}
