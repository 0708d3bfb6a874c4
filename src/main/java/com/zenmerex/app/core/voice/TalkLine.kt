/*
 * Holds one line's key, mine flag and text; other defaults to null.
 */
package com.zenmerex.app.core.voice

data class TalkLine(val key: String, val mine: Boolean, val text: String, val other: Int? = null)
