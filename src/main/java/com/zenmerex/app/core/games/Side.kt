/*
 * Two colours, each with a string key; of and ofColor return null for an unknown key or a
 * character other than 'w'/'b'.
 */
package com.zenmerex.app.core.games

enum class Side(val key: String) {
    White("white"), Black("black");

    val other: Side get() = if (this == White) Black else White

    companion object {
        fun of(key: String?): Side? = entries.find { it.key == key }
        fun ofColor(c: Char?): Side? = when (c) { 'w' -> White; 'b' -> Black; else -> null }
    }
}
