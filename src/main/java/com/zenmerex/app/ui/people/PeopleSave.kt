package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles

/**
 * One bubble's save attempt.
 */
data class PeopleSave(val ref: PeopleFiles.Ref, val askWhere: Boolean,
                      val id: Long = System.nanoTime(),
                      /** The bubble whose item this save holds; "" when none. */
                      val messageId: String = "")
