package com.zenmerex.app.ui.files

/** The place a device save lands and the name its button wears. */
internal object PhoneSaves {
    /** Where one save goes. */
    fun place(
        image: Boolean,
        video: Boolean,
    ): String = when {
        // Image wins when both flags are set; neither flag means Downloads.
        image -> "Галерея → Pictures/ZenmeRex"
        video -> "Галерея → Movies/ZenmeRex"
        else -> "Загрузки → ZenmeRex"
    }

    /** The button's label. */
    fun label(media: Boolean): String =
        if (media) "Сохранить в галерею" else "Сохранить в «Загрузки»"
}
