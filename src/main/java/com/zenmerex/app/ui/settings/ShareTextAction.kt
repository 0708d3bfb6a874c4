package com.zenmerex.app.ui.settings

/** Bound reference to [SettingsPlatform.shareText] on [receiver]. */
internal fun shareTextAction(receiver: SettingsPlatform): (String) -> Unit =
    { text -> receiver.shareText(text) }
