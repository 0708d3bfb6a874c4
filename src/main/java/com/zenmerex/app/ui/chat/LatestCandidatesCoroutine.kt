package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import com.zenmerex.app.core.model.ChatItem

import kotlinx.coroutines.flow.first

// Suspends until the latest items contain one of the candidate ids, then returns those items.
internal suspend fun latestCandidatesCoroutine(latestReversed: State<List<ChatItem>>, candidates: List<String>): List<ChatItem> =
    snapshotFlow { latestReversed.value }
        .first { hasCandidate(candidates, latestReversed) }
