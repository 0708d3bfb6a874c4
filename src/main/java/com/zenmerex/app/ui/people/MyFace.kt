package com.zenmerex.app.ui.people

import androidx.compose.runtime.Immutable

/**
 * Сведения о собственном профиле: идентификатор, имя и фото.
 */
@Immutable
internal class MyFace(val id: String, val name: String?, val photo: String?)
