package com.zenmerex.app.ui.files

/**
 * 通过 [FileActions.savedExists] 检查以 [before] 为参照的保存结果是否已存在。
 */
internal class SavedExistsCheck(
    private val actions: FileActions,
    private val before: String,
) {
 fun check(): Boolean = actions.savedExists(before)
}
