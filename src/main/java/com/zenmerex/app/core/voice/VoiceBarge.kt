/*
 * Declares the three VoiceBarge values: Any, Owner and Tap.
 */
package com.zenmerex.app.core.voice

enum class VoiceBarge { Any, Owner, Tap }
