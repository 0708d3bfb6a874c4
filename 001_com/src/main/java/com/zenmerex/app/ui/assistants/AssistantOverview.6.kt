package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TheaterComedy
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.BentoTile
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.quietStyle

/**
 * about is shown even when character is null or blank, cut to three lines with an ellipsis.
 */
@Composable
private fun AssistantBentoCharacterContent(character: String?, about: String) {
    // Dimmer text while no character has been set.
    AppText(
        about,
        style = quietStyle(),
        color = if (character.isNullOrBlank())
            MaterialTheme.colorScheme.onSurfaceVariant
        else
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        maxLines = 3, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun AssistantBentoVoiceContent(speaks: Boolean) {
    // Speaks/silent toggle: pink when on, dim outline colour when off.
    Column {
        VoiceWave(if (speaks) Hue.Pink.color() else MaterialTheme.colorScheme.outlineVariant)
        AppText(
            text = if (speaks) "вслух · вкл." else "вслух · выкл.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = quietStyle(), modifier = Modifier.padding(top = 4.dp),
            maxLines = 1,
        )
    }
}

@Composable
private fun RowScope.AssistantBentoRow(
    onCharacter: () -> Unit,
    onPage: (AssistantPage) -> Unit,
    character: String?,
    about: String,
    speaks: Boolean,
) {
    // Both tiles take weight 1f, so they split the row's width equally; this is why the function
    // needs a RowScope receiver.
    BentoTile("Характер", Modifier.weight(1f), Icons.Outlined.TheaterComedy, Hue.Violet,
              onClick = onCharacter) { AssistantBentoCharacterContent(character, about) }
    // The click lambda is remembered per onPage, so each recomposition passes the same instance; a
    // new lambda every time would be a changed parameter and could recompose the tile needlessly.
    BentoTile(
        "Голос", Modifier.weight(1f),
        AssistantPage.Voice.icon, AssistantPage.Voice.hue,
        onClick = remember(onPage) { { onPage(AssistantPage.Voice) } },
    ) { AssistantBentoVoiceContent(speaks) }
}
