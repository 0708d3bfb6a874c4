/*
 * Enumerates four tones: Win, Loss and Draw outcomes, plus Wait.
 */
package com.zenmerex.app.ui.games

enum class ChipTone { Win, Loss, Draw, Wait }
