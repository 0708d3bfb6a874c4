package com.zenmerex.app.ui

/** Слоты разметки экрана с панелями. */
internal enum class BarSlot { Head, Top, Bottom, Content }
