/*
 * Singleton function object; each invoke returns the current value of the platform's nowMs.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.platform.nowMs

internal object MovieStoreNowMs : () -> Long { override fun invoke() = nowMs() }
