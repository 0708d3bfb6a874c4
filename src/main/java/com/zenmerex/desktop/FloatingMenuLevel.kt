/*
 * Names the five levels the floating menu can be at.
 */
package com.zenmerex.desktop

internal enum class FloatingMenuLevel {
    Main,
    Quiet,
    Screen,
    Voice,
    Pomodoro,
}
