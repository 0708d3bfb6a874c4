/*
 * Exposes interface strings from one Compose Resources cvr file as StringResource extension
 * properties on Res.string. Each property is looked up by its key through a single shared
 * ResourceStrings.
 */
package com.zenmerex.app.generated.resources

import org.jetbrains.compose.resources.StringResource
import zenmerex.shared.generated.resources.ResourceStrings

/**
 * Тексты интерфейса из ресурса `composeResources/com.zenmerex.app.generated.resources/values/strings.commonMain.cvr`
 * (одна строка на текст: `string|имя|текст в Base64`, как его читает Compose Resources).
 */
object Res {
    object string
}

private val strings = ResourceStrings("composeResources/com.zenmerex.app.generated.resources/values/strings.commonMain.cvr")

val Res.string.action_close: StringResource get() = strings["action_close"]
