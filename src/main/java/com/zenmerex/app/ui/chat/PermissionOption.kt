/*
 * Describes one option by id, title and subtitle; dangerous defaults to false.
 */
package com.zenmerex.app.ui.chat

data class PermissionOption(
    val id: String,
    val title: String,
    val subtitle: String,
    val dangerous: Boolean = false,
)
