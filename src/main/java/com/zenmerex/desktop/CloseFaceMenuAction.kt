/*
 * Exposes the window's closeFaceMenu as a plain no-argument callback.
 */
package com.zenmerex.desktop

private fun closeFaceMenuAction(window: FloatingAssistantWindow): () -> Unit = window::closeFaceMenu
