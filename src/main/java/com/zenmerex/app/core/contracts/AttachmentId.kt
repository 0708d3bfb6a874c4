/*
 * Wraps a string id and rejects blank values with IllegalArgumentException.
 */
package com.zenmerex.app.core.contracts

@JvmInline
value class AttachmentId(val value: String) {
    init { require(value.isNotBlank()) }
}
