package com.zenmerex.app.ui.chat

/**
 * The receipt line under a bubble.
 *
 * @param count how many members have read this message
 * @param faces those members, as shown in the avatar stack
 * @param onOpen opens the "who read this" sheet
 */
class ReadersLine(
    val count: Int,
    val faces: List<Pair<String, String>>,
    val onOpen: () -> Unit,
)
