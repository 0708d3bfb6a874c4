package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.GppBad
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonSize
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.inkOn

// Pairing result screens: a device has joined, or the server substituted a different device.

@Composable
fun PairingJoined(text: String, onDone: (() -> Unit)?) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The colour is read once so the circle fill and the icon tint below come from the same
        // value.
        val success = LocalExtraColors.current.success
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(success),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.Check, null, Modifier.size(36.dp), tint = inkOn(success)) }
        AppText(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // When onDone is null no button is drawn, so the caller decides whether this screen can be
        // dismissed from here.
        if (onDone != null) PillButton("Готово", onDone, size = ButtonSize.Large, modifier = Modifier.widthIn(min = 200.dp))
    }
}

@Composable
fun PairingForged(onAgain: () -> Unit) {
    // The only action offered is a retry with a new QR through onAgain; this screen has no plain
    // dismiss.
    Notice(
        text =
            "Сервер подставил чужое устройство вместо того, что отсканировало QR. Никого не впустили. "
                + "Если это повторится — не подключайте устройства через этот сервер.",
        title = "Вход не выполнен",
        icon = Icons.Outlined.GppBad,
        tone = NoticeTone.Danger,
        actionLabel = "Показать новый QR",
        onAction = onAgain,
    )
}
