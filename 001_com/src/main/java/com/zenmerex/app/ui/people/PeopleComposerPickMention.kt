/*
 * Wraps the mention-picking step as a member callback. The composer state is captured once at
 * construction, and each invocation passes that state and the chosen member to pickMention.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.people.Mentions
import com.zenmerex.app.core.people.People

/**
 * The State holder itself is stored, not the value it held at construction.
 */
private class PeopleComposerPickMention(
    private val typingMention: Mentions.Typing?,
    private val onValue: (TextFieldValue) -> Unit,
    private val column: ColumnScope,
    private val latestValue: State<TextFieldValue>,
    private val field: FocusRequester,
) : (People.Member) -> Unit {
    override fun invoke(member: People.Member) {
        pickMention(
            typingMention,
            onValue,
            column,
            latestValue,
            field,
            member,
        )
    }
}
