/*
 * Holds the wheel distance still to glide and its running animation job.
 */
package com.zenmerex.app.platform

import kotlinx.coroutines.Job

internal class WheelGlide {
    var left = 0f
    var job: Job? = null
}
