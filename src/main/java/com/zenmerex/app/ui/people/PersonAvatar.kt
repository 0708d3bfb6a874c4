package com.zenmerex.app.ui.people

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.ui.solidTile

/**
 * Круглый аватар человека: [photo], иначе его фото из [LocalPersonAvatars] по [id], иначе
 * инициал на цвете, который всегда один и тот же для одного [id].
 */
@Composable
fun PersonAvatar(name: String, id: String, size: Dp, photo: ImageBitmap? = null) {
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
    val face = photo ?: rememberRemoteImage(LocalPersonAvatars.current[id], px)
    val shaped = Modifier.size(size).clip(CircleShape)
    if (face != null) {
        Image(face, name, shaped, contentScale = ContentScale.Crop)
    } else {
        Box(shaped.background(solidTile(Color(AssistantAvatars.color(id, null)))), contentAlignment = Alignment.Center) {
            Text(
                AssistantAvatars.initial(name), color = Color.White, fontWeight = FontWeight.SemiBold,
                fontSize = with(LocalDensity.current) { (size * 0.42f).toSp() },
            )
        }
    }
}
