package com.zenmerex.app.core.outbox

// Failure classification (see SendErrors).
//   * Transient  — network, timeouts, transient HTTP codes, retryable preparation failure → backoff + retry.
//   * Permanent  — real server rejection → failed + message.
enum class SendFailure { Transient, Permanent }
