/*
 * Stores where a space was left and derives what it displays, returning the bare Screen, or a
 * Triple of space, screen and key for Chat and Settings.
 */
package com.zenmerex.app.ui.shell

/**
 * A space's parked spot: its remembered screen, and the chat it was in.
 */
internal data class Spot(
    val space: Space,
    val screen: Screen,
    val chatOpen: Boolean,
    /** Work's conversation key. */
    val workKey: String,
    val peopleKey: String?,
    val assistantKey: String?,
    /** The section Settings starts on. */
    val settingsStart: String?,
) {
    /**
     * The screen this space actually shows.
     *
     * Work's chat only shows while it is open or the layout is wide.
     */
    fun view(wide: Boolean): Any = when {
        screen == Screen.Chat -> {
            val chatKey = when (space) {
                // A narrow layout with the chat closed gives a null key, so Work, Chat, chatOpen
                // false, wide false yields Triple(Work, Chat, null).
                Space.Work -> workKey.takeIf { chatOpen || wide }
                Space.People -> peopleKey
                Space.Assistants -> assistantKey
                else -> null
            }
            Triple(space, Screen.Chat, chatKey)
        }
        screen == Screen.Settings -> Triple(space, Screen.Settings, settingsStart)
        else -> screen
    }
}
