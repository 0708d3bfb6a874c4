/*
 * Defines four fixed button kinds; their ordinals follow declaration order, Plain first.
 */
package com.zenmerex.app.ui.assistants

internal enum class UnitButtonKind { Plain, Lit, Off, End }
