package com.zenmerex.app.ui.chat

/**
 * The way into the side room.
 */
class TableDoor {

    /** Asks to open the room; answers false until something sets it. */
    var enter: (Boolean) -> Boolean = { false }
}
