/*
 * Formats byte counts as size labels through PeopleFiles.sizeLabel; the Int overload widens to
 * Long first.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.people.PeopleFiles

/** A file size in Russian units: Б, КБ, МБ or ГБ. */
fun formatBytes(bytes: Long): String = PeopleFiles.sizeLabel(bytes)

fun formatBytes(bytes: Int): String = formatBytes(bytes.toLong())
