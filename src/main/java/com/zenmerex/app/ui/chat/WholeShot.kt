package com.zenmerex.app.ui.chat

/**
 * The pictures list always starts with jpeg, so it is never empty. The extra frames follow in
 * their given order.
 */
@Suppress("detekt:all")public class WholeShot(
    @Suppress("detekt:all")public val jpeg: ByteArray,
    @Suppress("detekt:all")public val note: String? = null,
    // Необязательное описание того, что на экране.
    @Suppress("detekt:all")public val what: String? = null,
    // Дополнительные кадры.
    @Suppress("detekt:all")public val more: List<ByteArray> = emptyList(),
) {
    /** Основной кадр и дополнительные кадры одним списком. */
    val pictures: List<ByteArray> get() = listOf(jpeg) + more
}
