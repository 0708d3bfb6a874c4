package com.zenmerex.app.core.sync

// Outcome of a take request: taken, held by another owner, or failed.
sealed interface TakeResult {
    data object Taken : TakeResult
    /**
     * owner is nullable, so a hold may carry no known owner.
     */
    data class Held(val owner: ExternalOwner?) : TakeResult
    data class Failed(val message: String) : TakeResult
}
