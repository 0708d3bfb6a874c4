/*
 * Plain Exception subtype that carries only a message and adds no state.
 */
package com.zenmerex.app.core.voice

class TalkSoundException(message: String) : Exception(message)
