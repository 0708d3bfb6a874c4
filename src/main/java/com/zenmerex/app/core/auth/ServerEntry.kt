/*
 * A saved server's id, display name and url.
 */
package com.zenmerex.app.core.auth

data class ServerEntry(
    val id: String,
    val name: String,
    val url: String,
)
