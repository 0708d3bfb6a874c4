package com.zenmerex.app.ui.shell

/** Navigation depth of a pane. */
enum class Depth { Root, Chat, Section }
