package com.zenmerex.app.core.player

import java.io.File

/** Tags read from the local file. */
internal suspend fun readTags(local: File): AudioTags.Info? =
    AudioTags.of(local)
