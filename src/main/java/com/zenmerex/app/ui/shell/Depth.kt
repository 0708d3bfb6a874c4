package com.zenmerex.app.ui.shell

/** Navigation depth of a pane. */
private enum class Depth { Root, Chat, Section }
