/*
 * Declares a public count constant and a private file-level string key.
 */
package com.zenmerex.app

const val TALK_INTERRUPT_HINTS = 2
private const val THEME_EXTRAS = "theme.custom.extra"
