/*
 * True when keyOf finds a key for any candidate id in the latest items; an empty candidate list
 * gives false.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.ChatItem

internal fun hasCandidate(candidates: List<String>, latestReversed: State<List<ChatItem>>): Boolean =
    candidates.any { keyOf(latestReversed, it) != null }
