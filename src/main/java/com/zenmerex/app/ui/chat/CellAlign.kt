package com.zenmerex.app.ui.chat

/** Horizontal text alignment of a rendered table cell. */
enum class CellAlign { Start, Center, End }
