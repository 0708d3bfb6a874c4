package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.ActionFailure

/** A failed media read, carrying its [reason]; the message is the reason's. */
internal class MediaReadException(val reason: ActionFailure) : IllegalStateException(reason.message)
