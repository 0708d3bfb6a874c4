/*
 * Lists four modes; being private, the enum is usable only inside this file.
 */
package com.zenmerex.app.ui.memory

private enum class Mode { View, Rename, Merge, Forget }
