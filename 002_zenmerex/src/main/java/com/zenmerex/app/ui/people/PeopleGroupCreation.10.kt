package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.Hue

@Composable
private fun groupPhotoAvatar(preview: androidx.compose.ui.graphics.ImageBitmap?, draft: NewGroupDraft) {
    // The avatar is shown only when there is a preview, and the icon only when there is none,
    // because also returns the preview itself.
    preview
        ?.also {
            Box(Modifier.semantics { groupPhotoSemantics(this) }) {
                PersonAvatar(draft.name, "new-group", 64.dp, it)
            }
        }
        ?: Icon(
            imageVector = Icons.Outlined.AddAPhoto,
            contentDescription = "Фото группы",
            tint = Hue.Violet.color()
        )
}

@Composable
private fun groupNameEditor(onCreate: () -> Unit, draft: NewGroupDraft) {
    // Pressing Done on the keyboard creates the group straight away with whatever name has been
    // typed so far.
    OutlinedTextField(
        value = draft.name,
        onValueChange = {
                // Keep the name on a single line and cap it at 128 characters.
                input -> draft.name = input.replace('\n', ' ').take(128)
        },
        keyboardActions = KeyboardActions(onDone = { onCreate() })
    )
}
