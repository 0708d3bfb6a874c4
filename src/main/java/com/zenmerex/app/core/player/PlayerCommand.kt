package com.zenmerex.app.core.player

/** Player control commands. */
enum class PlayerCommand { Play, Pause, Toggle, Next, Previous, Stop }
