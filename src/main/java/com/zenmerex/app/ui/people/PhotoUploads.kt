package com.zenmerex.app.ui.people

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The process-lifetime scope that owns uploads.
 *
 * Supervised, so a failed send cancels only itself.
 */
internal object PhotoUploads {
    /**
     * Launches here run on the Default pool, not the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
