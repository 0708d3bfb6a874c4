package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable

/**
 * On desktop this only shows [content]; [onSources] is never called.
 */
@Composable
fun KeyboardImages(onSources: (List<AttachmentSource>) -> Unit, content: @Composable () -> Unit) = content()
