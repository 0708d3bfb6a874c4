package com.zenmerex.app.ui.video

/** Итог сжатия записи. */
enum class Compressed { Made, NotHere, Failed }
