// Stand-in for the terminal emulator library (not served by any registry here): mouse reporting
// modes a program may ask for. This stand-in reports no mouse events.
package com.jediterm.terminal.emulator.mouse

/**
 * The enums hold only these constant names, with no members.
 */
enum class MouseMode { MOUSE_REPORTING_NONE, MOUSE_REPORTING_NORMAL, MOUSE_REPORTING_BUTTON_MOTION, MOUSE_REPORTING_ALL_MOTION }

enum class MouseFormat { MOUSE_FORMAT_XTERM, MOUSE_FORMAT_SGR }
