package com.zenmerex.app.ui.settings

/**
 * Declaration order sets the ordinals: Sample 0, Add 1, Check 2, Idle 3.
 */
internal enum class Recording { Sample, Add, Check, Idle }
