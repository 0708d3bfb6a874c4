package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.CodeDigits
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.IconTile
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.quietStyle

/** The approval card content: the requesting device's name, the prompt, its code, and the two decisions. */
@Composable
private fun pairingRequestContent(
    code: String,
    device: String,
    prompt: String,
    approve: String,
    decline: String,
    busy: Boolean,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(Icons.Outlined.PhoneAndroid, Hue.Blue)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text only the width left after the tile and spacer, so a long
            // device name wraps instead of crowding them.
            Column(modifier = Modifier.weight(1f)) {
                // An empty device name leaves only the fixed suffix.
                AppText(
                    device + " просит вход",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                AppText(
                    prompt,
                    style = quietStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        CodeDigits(code)
        // While busy, the label switches to a progress text and the button is disabled, so
        // onApprove cannot fire again until busy clears.
        PillButton(
            if (busy) "Подключаю…" else approve,
            onClick = onApprove,
            modifier = Modifier.fillMaxWidth(),
            size = ButtonSize.Large,
            enabled = !busy,
        )
        // Disabled together with approve, so neither decision can be sent while one is pending.
        // heightIn keeps this text button at least 44dp tall.
        TextButton(
            onClick = onDecline,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        ) { AppText(decline) }
    }
}
