package com.zenmerex.app.core.sync

/**
 * Agent login: the login status of a harness on a machine.
 */
object AgentLogin {
    /** One harness's login status on a machine: whether it is logged in, and an
     *  optional human-readable detail. */
    data class Status(val provider: String, val loggedIn: Boolean, val detail: String?)
}
