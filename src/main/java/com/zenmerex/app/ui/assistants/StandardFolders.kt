package com.zenmerex.app.ui.assistants

/** Стандартные режимы доступа к папкам с подписями для интерфейса. */
internal enum class StandardFolders(val title: String) {
    /**
     * Entries run from no access to read-write; title is the visible label.
     */
    Closed("Закрыты"), Read("Чтение"), Write("Чтение и запись")
}
