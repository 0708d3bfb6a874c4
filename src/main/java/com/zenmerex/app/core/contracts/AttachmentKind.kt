/*
 * Four attachment kinds with no fields; each descriptor holds exactly one.
 */
package com.zenmerex.app.core.contracts

enum class AttachmentKind {
    Image,
    Video,
    Audio,
    File
}
