package com.zenmerex.app.ui.settings

/**
 * Declaration order sets the ordinals: Sample 0, Add 1, Check 2.
 */
private enum class Recording { Sample, Add, Check }
