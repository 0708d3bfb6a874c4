package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People

/** Свой ассистент для выбора; [bot] — его профиль, если он есть. */
internal class OwnPick(
    val id: String,
    val name: String,
    val bot: People.Person?,
    val assistant: Assistants.Assistant,
)
