package com.zenmerex.app.ui.games.tables

/** Button tone. */
enum class ActTone { Gold, Tonal, Neutral, Red, Accent, Off, Glass }
