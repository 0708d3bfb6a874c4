/*
 * Builds a file's chat menu from optional handlers; each action appears only when its handler
 * exists and applies to the file, and every action passes the same FileTarget back.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.forwardFileAction
import com.zenmerex.app.ui.chat.saveAction

/** Действия над файлом в чате. */
class FileMenus(
    private val save: ((FileTarget) -> Unit)?,
    private val forward: ((FileTarget) -> Unit)?,
    val saves: ChatSaves?,
    private val revealer: Revealer?,
) {
    /**
     * listOfNotNull drops missing entries, so with no handlers the menu is empty.
     */
    fun of(target: FileTarget): List<MessageAction> = listOfNotNull(
        save?.let {
            // True when a saved copy already exists; a null saves counts as not saved.
            saveAction(target, saves?.savedCopy(target) != null) { it(target) }
        },
        // Переслать можно только файл с media-привязкой.
        forward?.takeIf { target.media != null }?.let { f -> forwardFileAction { f(target) } },
        revealer?.takeIf { it.fileFor(target) != null }?.let { revealAction(it, target) },
    )

    /** Скачать в телефон. */
    fun saver(target: FileTarget): (() -> Unit)? = save?.let { { it(target) } }
}
