package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton

// Folded profile card: a title row with a toggle button, followed by the body when the card is open.
@Composable
private fun FoldedCard(title: String, open: Boolean, onOpen: (Boolean) -> Unit, body: @Composable () -> Unit) = ProfileCard {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            title,
            modifier = Modifier.weight(1f),
            color = PortraitText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        TextButton(
            onClick = { onOpen(!open) },
            modifier = Modifier.heightIn(min = 48.dp),
            colors = ButtonDefaults.textButtonColors(
                contentColor = PortraitQuiet,
            ),
        ) {
            Icon(
                if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(if (open) "CHIUDI" else "APRI")
        }
    }
    // Body is composed only while open, so state remembered inside it is dropped each time the
    // card closes.
    if (open) body()
}
