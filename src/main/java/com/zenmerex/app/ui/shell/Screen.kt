package com.zenmerex.app.ui.shell

/** Экран, показываемый в контент-зоне. */
internal enum class Screen { Chat, Settings, Inbox, Search, Folders, Tasks }
