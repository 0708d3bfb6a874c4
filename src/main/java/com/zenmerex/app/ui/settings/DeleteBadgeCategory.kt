/*
 * Asks the sync client to delete a badge category, passing only its id.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient

// Удалить категорию значков.
internal suspend fun deleteBadgeCategory(client: HappierClient, c: Premium.Category) {
    client.deleteBadgeCategory(c.id)
}
