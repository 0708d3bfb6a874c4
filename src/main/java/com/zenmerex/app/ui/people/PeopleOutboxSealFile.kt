package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft

/** Կնքում է [d] կցորդը [sid] զրույցի մեջ [sealIntoChat]-ի միջոցով՝ [progress]-ով հաղորդելով ընթացքը։ */
internal suspend fun sealPeopleFile(
    client: HappierClient,
    sid: String,
    localId: String,
    d: AttachmentDraft,
    progress: (done: Long, total: Long) -> Unit,
): PeopleFiles.Ref = sealIntoChat(
    client,
    sid,
    d.file,
    d.name,
    d.mimeType,
    localId,
    d.asFile,
    d.id,
    progress,
)
