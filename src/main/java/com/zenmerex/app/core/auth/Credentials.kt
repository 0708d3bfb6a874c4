package com.zenmerex.app.core.auth

/**
 * The signed-in state that outlives the screen.
 *
 * @param machineKey the secret key from which this installation's box public key is derived.
 * @param method the sign-in method; saved entries without one decode as `"app"`.
 * @param identity optional identity saved alongside the token.
 */
data class Credentials(
    val serverUrl: String,
    val token: String,
    val machineKey: ByteArray,
    val method: String,
    val identity: String? = null,
)
