package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton

// Group-name row: a round photo button beside the name field.
private fun LazyListScope.groupNameItem(
    draft: NewGroupDraft,
    photosEnabled: Boolean,
    choosePhoto: PhotoChoice,
    onSubmit: () -> Unit,
    preview: ImageBitmap?,
) {
    item {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(64.dp)
                    .background(Hue.Violet.color().copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Remembered so the click lambda stays the same object across recompositions and
                // is rebuilt only when choosePhoto changes.
                val onTakeOrChoose = remember(choosePhoto) { { choosePhoto.open() } }
                // Fills the circle, so the whole tinted disc is tappable.
                IconButton(onTakeOrChoose, Modifier.fillMaxSize(), enabled = photosEnabled) {
                    GroupNamePreview(preview, draft)
                }
            }
            // Keyed on onSubmit for the same reason: a new submit callback must replace the
            // captured one.
            val onDone = remember(onSubmit) { { scope: KeyboardActionScope -> GroupNameDone(onSubmit, scope) } }
            // Keyed on draft, so replacing the draft rebuilds the handler; otherwise edits would
            // keep going to the old draft.
            val onValueChange = remember(draft) { { value: String -> GroupNameChanged(draft, value) } }
            // Shares photosEnabled with the photo button, so both enable and disable together.
            // weight(1f) gives the field the row width left after the 64dp circle.
            AppTextField(
                value = draft.name,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                enabled = photosEnabled,
                leadingIcon = { Icon(Icons.Filled.Groups, contentDescription = null) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = onDone),
                singleLine = true,
            )
        }
    }
}
