package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/** 记住一个随 scope 重建的 PhotoPull；open 时初值为 1f。 */
@Composable
fun rememberPhotoPull(open: Boolean = false): PhotoPull { val scope = rememberCoroutineScope(); return remember(scope) { PhotoPull(scope, if (open) 1f else 0f) } }
