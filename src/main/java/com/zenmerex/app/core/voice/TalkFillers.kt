/*
 * Three settings, each paired with the lowercase string stored in wire.
 */
package com.zenmerex.app.core.voice

enum class TalkFillers(val wire: String) {
    Often("often"),
    Rare("rare"),
    Off("off"),
}
