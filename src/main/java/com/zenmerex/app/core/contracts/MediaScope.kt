/*
 * Says which server and account a piece of media belongs to: either a chat, with an optional
 * machine id, or an account's draft.
 */
package com.zenmerex.app.core.contracts

sealed interface MediaScope {
    val server: ServerRef
    val accountId: String
    val machineId: String?

    data class Chat(
        val chat: ChatRef,
        override val machineId: String?,
    ) : MediaScope {
        override val server get() = chat.server
        override val accountId get() = chat.accountId
    }

    data class Draft(
        val account: AccountRef,
        val draftId: String,
    ) : MediaScope {
        override val server get() = account.server
        override val accountId: String get() = account.id
        /**
         * Drafts never carry a machine id.
         */
        override val machineId: String? get() = null

        /**
         * A draft needs a nonblank account id and draft id; construction throws otherwise.
         */
        init {
            require(accountId.isNotBlank())
            require(draftId.isNotBlank())
        }
    }
}
