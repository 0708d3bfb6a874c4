package com.zenmerex.app.ui

import androidx.compose.runtime.Immutable

/**
 * A group of settings rows; [title] may be null.
 */
@Immutable
internal class SettingsSectionGroup(
    val title: String?,
    val sections: List<SettingsSection>,
)
