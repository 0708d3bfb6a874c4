/*
 * True when the transcript's busy flag is clear.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.Transcript

private fun isNotBusy(transcript: Transcript): Boolean =
    !transcript.busy
