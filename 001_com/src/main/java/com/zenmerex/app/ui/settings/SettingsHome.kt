package com.zenmerex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.CardSurface
import com.zenmerex.app.ui.PremiumBadge
import com.zenmerex.app.ui.people.LocalMyFace
import com.zenmerex.app.ui.people.MyFaceAvatar
import com.zenmerex.app.ui.people.rememberMyFace

@Composable
fun ProfileCard(
    client: HappierClient,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    /** Компактный вид карточки. */
    compact: Boolean = false,
    /** Дополнительные строки под профилем. */
    rows: @Composable ColumnScope.() -> Unit = {},
) {
    // null — пока профиль не приехал.
    val me by client.me.collectAsState()
    // The fallback label shows while the profile is still null, so the card renders before the
    // profile arrives.
    val name = me?.name ?: "Вы"
    CardSurface(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onOpen),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MeAvatar(client, 44.dp)
                // weight(1f) takes the remaining width, which keeps the trailing icon at the right
                // edge.
                Column(Modifier.padding(start = 14.dp).weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            name,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        MyBadge(client, Modifier.padding(start = 6.dp))
                    }
                }
                // В компактном виде — кнопка настроек вместо стрелки.
                if (compact) {
                    // The whole row already calls onOpen, so this button opens the same thing.
                    IconButton(onClick = onOpen) {
                        Icon(Icons.Filled.Settings, contentDescription = "Настройки")
                    }
                } else {
                    // The arrow is decorative because the row's click carries the action, so it
                    // gets no description.
                    Icon(Icons.Filled.ChevronRight, contentDescription = null)
                }
            }
            // Extra rows go below the clickable row and stay outside its click area.
            rows()
        }
    }
}

/** Аватар в строке аккаунта. */
@Composable
fun MeAvatar(client: HappierClient, size: Dp) {
    // MyFaceAvatar gets the face through LocalMyFace, provided here only for this avatar.
    CompositionLocalProvider(LocalMyFace provides rememberMyFace(client)) {
        MyFaceAvatar(size = size)
    }
}

/** Значок подписки у «Вы». */
@Composable
fun MyBadge(
    client: HappierClient,
    modifier: Modifier = Modifier,
) {
    val premium by client.premium.collectAsState()
    // Бейдж берём только при активной подписке.
    val badge = premium
        ?.takeIf(Premium.State::premium)
        ?.badge
    // The badge is null both before the premium state arrives and when the subscription is
    // inactive.
    PremiumBadge(badge, modifier)
}
