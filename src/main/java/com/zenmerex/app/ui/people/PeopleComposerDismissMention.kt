/*
 * Clears the stored dismissed-mention value when no mention is being typed, and otherwise leaves
 * it untouched.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.people.Mentions

internal fun dismissMentionIfNone(
    typingMention: Mentions.Typing?,
    mentionDismissedState: MutableState<Int?>,
) {
    if (typingMention == null) mentionDismissedState.value = null
}
