/*
 * Carries a user-facing message and whether retrying may succeed.
 */
package com.zenmerex.app.core.voice

class SttException(message: String, val retryable: Boolean) : Exception(message)
