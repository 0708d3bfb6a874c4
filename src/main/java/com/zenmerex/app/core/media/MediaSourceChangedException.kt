/*
 * A fixed-message IllegalStateException subtype, so callers can catch this case by its type.
 */
package com.zenmerex.app.core.media

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class MediaSourceChangedException : IllegalStateException(
	"Файл ещё меняется",
)
