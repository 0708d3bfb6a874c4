/*
 * Draws an assistant's round avatar. rememberAvatarImage reads the first readable asset path
 * through AvatarCache and decodes it at the pixel side on the IO dispatcher. AssistantAvatar
 * builds the paths from the pack id, mood and pose, and sizes them to the avatar's pixel width.
 * When there is no image, it draws the name's initial on a colour derived from the name and id.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.tapClickable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Лицо из первого читаемого файла [paths] стороной [side] px (через [AvatarCache]); null, пока
 * файл читается или если ни один не нашёлся.
 */
@Composable
fun rememberAvatarImage(paths: List<String>, side: Int): ImageBitmap? {
    val read = rememberAvatarAssets()
    // A new set of paths or a new side starts from null, so the old picture is not kept while the
    // new one loads.
    val image = remember(paths, side) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(paths, side) {
        image.value = withContext(Dispatchers.IO) {
            // A path that read returns nothing for yields null from the loader.
            AvatarCache.get(paths, side) { path -> read(path)?.let { decodePixels(it, side) } }
        }
    }
    return image.value
}

/**
 * Круглый аватар ассистента: картинка пака [avatar] (или [pack], [avatarPng]) в настроении [mood]
 * или допозе [pose]; без картинки — первая буква имени на цвете пака.
 */
@Composable
fun AssistantAvatar(
    name: String,
    avatar: String? = null,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
    mood: AssistantAvatars.Mood? = AssistantAvatars.Mood.Neutral,
    pose: String? = null,
    onClick: (() -> Unit)? = null,
    pack: String? = null,
    avatarPng: String? = null,
) {
    // The avatar key is taken first, then pack, then avatarPng.
    val id = avatar ?: pack ?: avatarPng
    // The pixel side is at least 1, so a zero size never asks for a zero-sized decode.
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceAtLeast(1)
    // The paths depend only on id, mood and pose. A missing mood counts as Neutral.
    val paths = remember(id, mood, pose) {
        when {
            id.isNullOrBlank() -> emptyList()
            pose != null -> AssistantAvatars.poseAssetPaths(id, pose, mood ?: AssistantAvatars.Mood.Neutral)
            else -> AssistantAvatars.assetPaths(id, mood ?: AssistantAvatars.Mood.Neutral)
        }
    }
    val image = if (paths.isEmpty()) null else rememberAvatarImage(paths, px)
    val shaped = modifier
        .size(size)
        .clip(CircleShape)
        .then(if (onClick != null) Modifier.tapClickable(onClickLabel = name, onClick = onClick) else Modifier)
    if (image != null) {
        Image(image, name, shaped)
    } else {
        // The initial is 42% of the avatar's size. For example, 40.dp gives a 16.8.dp-high letter
        // converted to sp.
        Box(shaped.background(Color(AssistantAvatars.color(name, id))), contentAlignment = Alignment.Center) {
            Text(
                AssistantAvatars.initial(name), color = Color.White, fontWeight = FontWeight.SemiBold,
                fontSize = with(LocalDensity.current) { (size * 0.42f).toSp() },
            )
        }
    }
}

/** Аватар ассистента [assistant]. */
@Composable
fun AssistantAvatar(
    assistant: Assistants.Assistant,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Only the name and avatar key are forwarded, so this overload always uses the Neutral mood
    // and no pose.
    AssistantAvatar(assistant.name, assistant.avatar, size, modifier, onClick = onClick)
}
