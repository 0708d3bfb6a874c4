package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/** Turns the picked image bytes into a group photo, failing when they can't be read. */
private suspend fun choosePhoto(make: suspend () -> ByteArray?): HappierClient.GroupPhoto =
    groupPhotoOf(make()) ?: throw IllegalStateException(
        "Эту картинку не получилось прочитать. Выберите картинку JPEG или PNG".toString()
    )
