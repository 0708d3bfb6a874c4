package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.Transcript

// Ready once the transcript is loaded and idle, or as soon as it reports an error.
private fun isMessageReady(transcript: Transcript): Boolean =
    transcript.loaded && !transcript.busy || transcript.error != null
