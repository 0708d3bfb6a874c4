package com.zenmerex.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Where the field's preview floor sits in window coordinates — NaN until it has been
 * measured. */
internal class FieldFloor { internal var bottom by mutableFloatStateOf(Float.NaN) }
