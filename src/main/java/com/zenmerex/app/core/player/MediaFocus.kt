package com.zenmerex.app.core.player

/**
 * One owner holds the sound at a time. Anything that's about to play takes the
 * focus first, and the stop callback of the owner it displaces is run.
 *
 * Owners are compared by identity.
 */
object MediaFocus {
    private var owner: Any? = null
    private var stopper: (() -> Unit)? = null

    /** [owner] is taking the focus; whoever had it stops. */
    fun take(owner: Any, stop: () -> Unit) {
        var previous: (() -> Unit)? = null
        synchronized(this) {
            // An owner taking the focus again only replaces its own callback.
            if (this.owner != null && this.owner !== owner) previous = stopper
            this.owner = owner
            stopper = stop
        }
        // Runs outside the lock, so a slow callback never holds up other callers. Its failures are
        // ignored.
        previous?.let { runCatching { it() } }
    }

    /** [owner] gave the audio up by itself; nothing is stopped. */
    fun release(owner: Any) {
        synchronized(this) {
            // A release from anyone but the current owner is ignored.
            if (this.owner === owner) {
                this.owner = null
                stopper = null
            }
        }
    }
}
