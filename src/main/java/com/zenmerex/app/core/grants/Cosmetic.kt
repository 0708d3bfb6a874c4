package com.zenmerex.app.core.grants

/**
 * Косметический предмет.
 *
 * [exclusive] значит, что предмет доступен для выбора только тому,
 * кто им владеет.
 */
data class Cosmetic(
    val id: String,
    val kind: CosmeticKind,
    /** Полное имя. */
    val title: String,
    val exclusive: Boolean = false,
    /** Короткое имя; по умолчанию совпадает с [title]. */
    val short: String = title,
    /** Короткое пояснение к предмету. */
    val note: String? = null,
)
