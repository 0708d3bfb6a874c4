package com.zenmerex.app.ui.chat

/** Новый получатель: id, машина и путь. */
internal data class NewRecipient(val id: String, val machine: String, val path: String)
