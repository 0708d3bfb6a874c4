/*
 * Pairs a key with its text; equality compares both fields.
 */
package com.zenmerex.app.ui.games

data class VoiceLine(val key: String, val text: String)
