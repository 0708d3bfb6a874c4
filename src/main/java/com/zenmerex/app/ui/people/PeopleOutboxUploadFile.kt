package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient

/** Վերբեռնում է [bytes]-ը [sid]-ի համար [HappierClient.uploadPeopleFile]-ով։ */
internal suspend fun uploadBytes(
    client: HappierClient,
    sid: String,
    localId: String,
    bytes: ByteArray,
): PeopleFiles.Uploaded = client.uploadPeopleFile(sid, bytes, localId)
