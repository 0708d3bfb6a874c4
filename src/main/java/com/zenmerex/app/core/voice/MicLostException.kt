/*
 * Declares an exception type that carries only a message string.
 */
package com.zenmerex.app.core.voice

class MicLostException(message: String) : Exception(message)
