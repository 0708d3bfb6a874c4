package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.achievements.AchievementCatalog
import com.zenmerex.app.core.achievements.AchievementPlace
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.quietStyle

/** Пустое состояние страницы; тапом ведём в «Игры». */
@Composable
private fun AchievementsEmptyContent() {
    // Composing this throws if AchievementCatalog has no "first-game" entry, because of the !! on
    // its lookup.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Силуэт медали в виде «ещё не получена».
        AchievementBadge(AchievementCatalog.of("first-game")!!, BadgeLook.NotYet, 56.dp)
        Spacer(Modifier.height(12.dp))
        AppText("Пока ни одного", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // Column alignment centers only the text box, so textAlign centers wrapped lines of this
        // longer hint.
        AppText(
            "Первое проще всего получить в «Играх» — сыграть партию с ассистентом",
            style = quietStyle(), color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        // Navigation is requested through AchievementNav.asks. tryEmit is called directly because
        // onClick cannot suspend.
        PillButton("Открыть «Игры»", { AchievementNav.asks.tryEmit(AchievementNav.Ask.To(AchievementPlace.Games)) },
            kind = ButtonKind.Secondary, leadingIcon = Icons.Outlined.SportsEsports)
    }
}
