/*
 * Holds an action label plus two optional strings, each defaulting to null.
 */
package com.zenmerex.app.core.voice

data class SttAction(val label: String, val enableOn: String? = null, val voiceOn: String? = null)
