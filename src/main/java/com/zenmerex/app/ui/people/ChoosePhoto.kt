package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/** Сохранить выбранное фото аватара группы. */
suspend fun choosePhoto(
    client: HappierClient,
    sessionId: String,
    photo: HappierClient.GroupPhoto,
) {
    // Same call as clearPhoto, but with a non-null photo.
    client.setGroupPhoto(sessionId, photo)
}

/** Turns the picked image bytes into a group photo, failing when they can't be read. */
private suspend fun choosePhoto(make: suspend () -> ByteArray?): HappierClient.GroupPhoto =
    groupPhotoOf(make()) ?: throw IllegalStateException(
        "Эту картинку не получилось прочитать. Выберите картинку JPEG или PNG".toString()
    )
