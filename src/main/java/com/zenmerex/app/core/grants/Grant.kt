package com.zenmerex.app.core.grants

/**
 * A parsed grant payload. `basis` records how it was obtained: from the
 * account owner themself ([BASIS_SELF]) or carried by the relay
 * ([BASIS_RELAY]).
 */
data class Grant(
    val kid: String,
    val sub: String,
    val item: String,
    val at: Long,
    val why: String,
    val basis: String,
    val exp: Long? = null,
) {
    /**
     * Only an exact "relay" match counts, so any other basis, even unrecognized, reads as not
     * relayed.
     */
    val byRelay: Boolean get() = basis == BASIS_RELAY

    companion object {
        const val BASIS_SELF = "self"
        const val BASIS_RELAY = "relay"
    }
}
