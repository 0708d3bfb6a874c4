package com.zenmerex.app.core.player

/** Порядок проигрывания: сначала новые или сначала старые. */
enum class MusicOrder { NewestFirst, OldestFirst }
