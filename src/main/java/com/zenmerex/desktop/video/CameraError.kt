package com.zenmerex.desktop.video

/** Камера не поднялась; [why] — текст для пользователя. */
class CameraError(val why: String, val mic: Boolean = false) : Exception(why)
