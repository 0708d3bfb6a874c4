/*
 * Lists Markdown inline formats, each with the marker string written around the formatted text.
 */
package com.zenmerex.app.ui.chat

enum class MdFormat(val marker: String) { Bold("**"), Italic("_"), Strike("~~"), Code("`") }
