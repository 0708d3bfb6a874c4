package com.zenmerex.app.ui.chat

/** Действия, зависящие от платформы: вложения, голос, экспорт и копирование. */
interface ChatPlatform {
    val hasCamera: Boolean
    val canShareExport: Boolean

    /** Выбрать изображения / файлы, снять фото или вставить файл как вложение. */
    fun pickPhotos()
    /**
     * These return nothing, so any attachment they add must reach the chat through the
     * implementation. Only pasteFromClipboard reports whether it succeeded.
     */
    fun pickFiles()
    fun takePhoto()
    fun pasteFile()

    /** Вставить файл из буфера обмена как вложение; true — если вложение добавлено. */
    fun pasteFromClipboard(): Boolean
    fun startMic()
    /** Выполнить [then], когда можно записывать с микрофона; по умолчанию [then] выполняется сразу. */
    fun withMicrophone(then: () -> Unit) = then()
    /** Не давать экрану гаснуть; по умолчанию ничего не делает. */
    fun keepScreenOn(on: Boolean) {}

    /** null = гейта нет; иначе — выдано ли разрешение на оверлей. */
    fun overlayAllowed(): Boolean? = null
    /** Ask for overlay permission if the platform needs it. */
    fun askOverlay() {}

    fun copyText(label: String, text: String)
    /**
     * Both take the export already rendered as Markdown. Only sharing also gets a title.
     */
    fun saveExport(name: String, markdown: String)
    fun shareExport(name: String, title: String, markdown: String)

    /** Выбрать голосовой файл → onPicked(path, bytes); по умолчанию ничего не делает. */
    fun pickVoiceFile(onPicked: (String, ByteArray) -> Unit) {}
}
