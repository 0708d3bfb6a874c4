package com.zenmerex.app.ui.memory

/** Тело сгустка: в пузыре чата, на странице или во всей шторке. */
enum class EngramFrame { Peek, Page, Panel }
