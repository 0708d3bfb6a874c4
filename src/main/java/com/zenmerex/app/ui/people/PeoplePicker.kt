package com.zenmerex.app.ui.people

import java.io.File

/** People 的拍照/媒体选取。 */
interface PeoplePicker {
    val spool: File

    val opened: File

    /** 是否能拍照。 */
    val hasCamera: Boolean

    /**
     * These three return nothing, so no chosen photo or file comes back through the call itself.
     */
    fun takePhoto()

    fun pickPhotos()

    fun pickFiles()

    /** 打开已存的图片/文件；true = 已处理。默认不处理。 */
    fun openSaved(handle: String, mime: String): Boolean = false

    /** 已存的源文件是否仍在；默认 false。 */
    fun savedExists(handle: String): Boolean = false

    /** 在文件管理器中定位该源文件；默认 false。 */
    fun revealSaved(handle: String): Boolean = false

    /** 从剪贴板粘贴；true = 已处理，onNotice 回传提示。默认 false。 */
    fun pasteFromClipboard(onNotice: (String) -> Unit): Boolean = false
}
