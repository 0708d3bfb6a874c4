/*
 * Suspends while the requester brings its element into view.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.relocation.BringIntoViewRequester

suspend fun bentoIntoView(window: BringIntoViewRequester) = window.bringIntoView()
