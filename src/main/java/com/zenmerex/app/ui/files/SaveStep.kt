package com.zenmerex.app.ui.files

/** One save step: a determinate [part], or null for indeterminate, and whether
 *  the disk write follows the download. */
data class SaveStep(val part: Float?, val copying: Boolean = false)
