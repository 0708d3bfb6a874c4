package com.zenmerex.app.ui.assistants

import java.util.Comparator

/** Case-insensitive order of ids. */
private val agentPickerOrder: Comparator<String> =
    compareBy { it.lowercase() }
