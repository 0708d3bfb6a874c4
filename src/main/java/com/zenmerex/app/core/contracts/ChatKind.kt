/*
 * Three categories of chat; `kind` does not count in `ChatRef` equality.
 */
package com.zenmerex.app.core.contracts

enum class ChatKind {
    Work,
    Assistant,
    People
}
