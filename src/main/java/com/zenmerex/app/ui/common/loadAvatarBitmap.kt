/*
 * Suspends on the given loader and returns its bitmap unchanged.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadAvatarBitmap(load: suspend () -> ImageBitmap): ImageBitmap = load()
