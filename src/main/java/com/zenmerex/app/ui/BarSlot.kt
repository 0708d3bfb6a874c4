package com.zenmerex.app.ui

/** Слоты разметки экрана с панелями. */
private enum class BarSlot { Head, Top, Bottom, Content }
