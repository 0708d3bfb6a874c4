package com.zenmerex.app.ui

/**
 * The three notice tones.
 */
enum class NoticeTone { Accent, Warning, Danger }
