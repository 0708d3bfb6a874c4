/*
 * Lists three term kinds: Forever, Until and None.
 */
package com.zenmerex.app.ui.settings

internal enum class Term { Forever, Until, None }
