package com.zenmerex.app.core.contracts

/**
 * Identity of a chat is its [account] plus its [id]; [kind] does not take part
 * in equality or hashing.
 */
data class ChatRef(
    val account: AccountRef,
    val kind: ChatKind,
    val id: String,
) {
    val accountId: String get() = account.id

    val server get() = account.server

    init {
        // A blank id throws IllegalArgumentException at construction.
        require(id.isNotBlank())
    }

    override fun equals(other: Any?): Boolean =
        other is ChatRef && account == other.account && id == other.id

    /**
     * This must stay in step with equals: it hashes only account and id.
     */
    override fun hashCode(): Int = 31 * account.hashCode() + id.hashCode()
}
