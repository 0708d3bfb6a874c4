/*
 * Draws an assistant's avatar from its name and avatar value at a fixed 40 dp, as the leading
 * content of assistant rows.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.assistants.AssistantAvatar

class AssistantAvatarContent(
    private val a: Assistants.Assistant,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        AssistantAvatar(a.name, a.avatar, 40.dp)
    }
}
