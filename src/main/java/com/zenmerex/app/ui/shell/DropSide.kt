package com.zenmerex.app.ui.shell

/** Where on a pane a drop landed: its center or one of its edges. */
enum class DropSide { Center, Left, Right, Top, Bottom }
