package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.Dialog
import com.zenmerex.app.ui.ProfileWindow
import com.zenmerex.app.ui.files.fullScreenDialogProperties

/**
 * Pixel scale for the drag fade. Opacity stops falling at 0.6 of this value, which is 960 px.
 */
private const val PROFILE_DISMISS_PX = 1_600f

private fun faceOpenValue(state: MutableState<Boolean>): Boolean = state.value
private fun setFaceOpenValue(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }
private fun copiedIdValue(state: MutableState<Boolean>): Boolean = state.value
private fun setCopiedIdValue(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }
private fun promptOpenValue(state: MutableState<Boolean>): Boolean = state.value
private fun setPromptOpenValue(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }
private fun infoOpenValue(state: MutableState<Boolean>): Boolean = state.value
private fun setInfoOpenValue(state: MutableState<Boolean>, value: Boolean) = run { state.value = value }
private fun zoomValue(state: MutableState<Float>): Float = state.value
private fun setZoomValue(state: MutableState<Float>, value: Float) = run { state.value = value }
private fun panValue(state: MutableState<Offset>): Offset = state.value
private fun setPanValue(state: MutableState<Offset>, value: Offset) = run { state.value = value }

@Composable
private fun ProfileWindowHost(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    ProfileWindow(true, onDismiss = onDismiss, content = content)
}

@Composable
private fun ProfileFullScreenDialog(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismissRequest, properties = fullScreenDialogProperties(), content = content)
}

// Follows the drag offset and fades out (down to 40% opacity) as it grows.
private fun GraphicsLayerScope.dragGraphicsLayer(drag: Animatable<Float, AnimationVector1D>) {
    translationY = drag.value
    // Fade is capped so the profile never drops below 40% opacity. An 800 px drag gives 1 - 0.5 =
    // 0.5 alpha, and any drag of 960 px or more stays at 0.4. An upward (negative) drag clamps to
    // 0 and keeps full opacity.
    alpha = 1f - (drag.value / PROFILE_DISMISS_PX).coerceIn(0f, 0.6f)
}

@Composable
private fun AssistantAvatarBadge(name: String, pack: String, size: Dp) {
    // The wrapper carries the assistant name as the accessibility description, so the avatar is
    // announced by name.
    Box(Modifier.semantics { contentDescription = name }) {
        AssistantAvatar(name, pack, size)
    }
}

@Composable
private fun CopyDescriptionIcon(copied: Boolean) {
    // The description and tint both switch on `copied`, so the copied state is both seen and
    // announced.
    Icon(
        Icons.Outlined.ContentCopy, modifier = Modifier.size(20.dp),
        contentDescription = if (copied) "Описание скопировано" else "Копировать описание",
        tint = if (copied) getPortraitText() else getPortraitQuiet(),
    )
}
