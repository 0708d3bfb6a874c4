package com.zenmerex.app.ui.folders

/** Вид запроса имени: создание папки/файла и переименование. */
enum class NameAsk(val title: String, val initial: String, val action: String) {
    Folder("Новая папка", "Новая папка", "Создать"),
    /**
     * The default `.md` name passes both isEditable and isMarkdown.
     */
    File("Новый файл", "Заметка.md", "Создать"),
    Rename("Переименовать", "", "Переименовать"),
}
