package com.zenmerex.app.ui.files

/** An open request: the ordered [targets] to page through and where to [start]. */
class ViewerOpen(val targets: List<FileTarget>, val start: Int)
