/*
 * Exposes ApplicationScope.exitApplication as a plain callback that ends the Compose application.
 */
package com.zenmerex.desktop

import androidx.compose.ui.window.ApplicationScope

private fun exitApplicationAction(application: ApplicationScope): () -> Unit = application::exitApplication
