package com.zenmerex.app.core.auth

/**
 * A saved server with its credentials. `id` is a derived key, not user-facing.
 */
data class SavedAccount(val id: String, val name: String, val credentials: Credentials)
