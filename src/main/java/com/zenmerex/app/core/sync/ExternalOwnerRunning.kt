package com.zenmerex.app.core.sync

/** The conversation is currently open in another Claude app; [owner] is null when it is not
 *  known which one. */
class ExternalOwnerRunning(val owner: ExternalOwner?) : IllegalStateException(
    "Чат открыт " + (owner?.where ?: "в Claude на компьютере") + ". Чтобы продолжить здесь, " +
        (owner?.howToClose ?: "закройте его там") + ": два Claude в одном чате не видят сообщений " +
        "друг друга, и ответы разойдутся"
)
