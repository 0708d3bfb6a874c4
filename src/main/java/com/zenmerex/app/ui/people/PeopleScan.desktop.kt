package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable

/** Desktop has no camera scanner. */
val canScanQr = false

/** No-op on desktop. */
@Composable
fun QrScanArea(onText: (String) -> Unit) {}
