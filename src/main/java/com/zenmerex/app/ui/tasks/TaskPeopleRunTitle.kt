package com.zenmerex.app.ui.tasks

/**
 * Usable anywhere a (String) -> String? is expected; the work is done by people.runTitle.
 */
internal class TaskPeopleRunTitle(private val people: TaskPeople) : (String) -> String? {
    override fun invoke(title: String): String? = people.runTitle(title)
}
