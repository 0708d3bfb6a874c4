/*
 * Value holding a place, a root and a write flag, compared by all three fields.
 */
package com.zenmerex.app.ui.assistants

data class RightsFolderMatch(val place: String, val root: String, val write: Boolean)
