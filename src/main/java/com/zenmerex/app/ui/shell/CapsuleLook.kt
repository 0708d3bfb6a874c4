package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

// The capsule's colours: fill, glass, rim and shade.
@Immutable
class CapsuleLook(
    val fill: Color,
    val glass: Color,
    val rim: Color,
    val shade: Color,
)
