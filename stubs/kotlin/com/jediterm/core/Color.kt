// Stand-in for the terminal emulator library (not served by any registry here): an RGB colour.
package com.jediterm.core

class Color(val red: Int, val green: Int, val blue: Int)
