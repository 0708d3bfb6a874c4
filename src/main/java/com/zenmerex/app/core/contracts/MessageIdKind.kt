/*
 * Three kinds of message identifier: local, relay, or content block.
 */
package com.zenmerex.app.core.contracts

enum class MessageIdKind {
    Local,
    Relay,
    ContentBlock
}
