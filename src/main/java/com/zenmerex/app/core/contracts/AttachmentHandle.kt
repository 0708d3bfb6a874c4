/*
 * Identifies an attachment by its scope, an optional source message and a private id that is
 * exposed only as an AttachmentId.
 */
package com.zenmerex.app.core.contracts

class AttachmentHandle(
    val source: MessageRef?,
    val scope: MediaScope,
    private val opaqueId: String
) {
    init {
        // A source message is allowed only in a Chat scope whose chat matches the source's chat.
        require(source == null || (scope is MediaScope.Chat && source.chat == scope.chat))
        require(opaqueId.isNotBlank())
    }

    val id: AttachmentId get() = AttachmentId(opaqueId)
    override fun equals(other: Any?): Boolean =
        other is AttachmentHandle && source == other.source && scope == other.scope && opaqueId == other.opaqueId
    /**
     * Hashes the same three fields that equals compares, so equal handles hash alike.
     */
    override fun hashCode(): Int = 31 * (31 * (source?.hashCode() ?: 0) + scope.hashCode()) + opaqueId.hashCode()
    /**
     * Keeps the opaque id out of printed text.
     */
    override fun toString(): String = "AttachmentHandle(opaque)"
}
