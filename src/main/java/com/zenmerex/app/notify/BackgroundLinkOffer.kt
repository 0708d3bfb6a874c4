package com.zenmerex.app.notify

/**
 * Gate for the offer to keep People linked in the background: it shows when there are personal
 * chats, the background link isn't already on, and the offer hasn't been dismissed.
 */
object BackgroundLinkOffer {
    /** Preference key recording that the offer was dismissed. */
    const val DISMISSED_KEY = "people.backgroundLinkOffer.dismissed"

    /**
     * All three must hold. Two personal chats, link off and not dismissed shows the offer; zero
     * chats never does.
     */
    fun shown(personalChats: Int, backgroundLink: Boolean, dismissed: Boolean): Boolean =
        personalChats > 0 && !backgroundLink && !dismissed
}
