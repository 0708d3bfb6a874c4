/*
 * Categories an ActionFailure uses to say why an action failed.
 */
package com.zenmerex.app.core.contracts

enum class ActionFailureKind {
    Offline,
    NotFound,
    Deleted,
    Forbidden,
    Untrusted,
    Ambiguous,
    ScopeMismatch,
    Stale,
    Storage,
    Unsupported,
    Unknown
}
