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
