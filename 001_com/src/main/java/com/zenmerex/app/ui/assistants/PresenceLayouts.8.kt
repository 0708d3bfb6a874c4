package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.ui.floatingGlass

// Small tappable glass circle with the presence face; tapping opens the chat.
@Composable
fun PresenceWaiting(
    presence: Presence,
    name: String,
    avatar: String?,
    outfit: Outfit,
    onTap: () -> Unit,
) {
    val shape = CircleShape
    // floatingGlass comes before clip so its elevation drawing is not cut to the circle. clip
    // comes before clickable so the press ripple stays inside the circle.
    Box(
        modifier = Modifier
            .size(50.dp)
            .floatingGlass(shape, elevation = 6.dp)
            .clip(shape)
            .clickable(onClickLabel = "Открыть чат: $name", onClick = onTap)
            .semantics {
                contentDescription = "$name ждёт вашего ответа"
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        // At 46.dp the face leaves a 2.dp ring of glass on each side of the 50.dp circle.
        PresenceFace(
            presence = presence,
            name = name,
            avatarPhotoUrl = avatar,
            size = 46.dp,
            innerSize = 42.dp,
            outfit = outfit,
        )
    }
}
