package com.zenmerex.app.ui.shell

/** Команды шелла. */
enum class ShellCommand {
    /**
     * Constant order sets ordinal and entries, so reordering changes both.
     */
    NewChat,
    Search,
    Settings,
    Folders,
    Inbox,

    /** Перебор открытых чатов вкладки. */
    NextChat,
    PreviousChat,

    /** Скрыть/показать панель. */
    TogglePanel,

    /** Навигационные команды. */
    Back,
    Forward,
    NewTab,
    NextTab,
    PreviousTab,
    CloseTab,
}
