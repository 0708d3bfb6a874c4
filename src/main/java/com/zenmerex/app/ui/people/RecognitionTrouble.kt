/*
 * Carries a recognition problem's failure flag, title, text, action label and optional skip
 * callback.
 */
package com.zenmerex.app.ui.people

class RecognitionTrouble(
    val failed: Boolean,
    val title: String,
    val text: String,
    val action: String,
    val skip: (() -> Unit)?,
)
